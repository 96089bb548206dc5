/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast, using the
 * Audio487772 as context.
 */
package com.zalvorio.musikdj2019;

import android.widget.Toast;

final class Audio487772$19 implements Runnable {
    final Audio487772 audio;

    Audio487772$19(Audio487772 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
