/*
 * Closes dialog 3 on the outer object and shows the unable_to_get_track_info message as a long
 * Toast, leaving infoTask and pendingInfoItem unchanged.
 */
package com.zalvorio.musikdj2019;

import android.widget.Toast;

final class Audio487775$19 implements Runnable {

    final Audio487775     outer;

    Audio487775$19(final Audio487775 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
