/*
 * Removes dialog 3 and shows the unable-to-get-track-info string as a long toast.
 */
package com.zalvorio.musikdj2019;

import android.widget.Toast;

final class Audio487751$19 implements Runnable {
    final Audio487751 activity;

    Audio487751$19(Audio487751 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
