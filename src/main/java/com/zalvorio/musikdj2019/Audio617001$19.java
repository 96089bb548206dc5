/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.zalvorio.musikdj2019;

import android.widget.Toast;

final class Audio617001$19 implements Runnable {
    final Audio617001 outer;

    Audio617001$19(Audio617001 audio617001new) {
        outer = audio617001new;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
