/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, for use when
 * track info cannot be fetched.
 */
package com.zalvorio.musikdj2019;

import android.widget.Toast;

final class Audioplayer_1584346739_e549eca8e1$19 implements Runnable {
    final Audioplayer_1584346739_e549eca8e1 outer;

    Audioplayer_1584346739_e549eca8e1$19(Audioplayer_1584346739_e549eca8e1 paramAudioPlayer) {
        outer = paramAudioPlayer;
    }

	@Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
