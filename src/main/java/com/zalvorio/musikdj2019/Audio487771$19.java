/*
 * Removes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.zalvorio.musikdj2019;

import android.widget.Toast;

final class Audio487771$19 implements Runnable {
    final Audio487771 owner;
    Audio487771$19(Audio487771 activity) {
        super();
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
