/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying track info could not be
 * obtained.
 */
package com.zalvorio.musikdj2019;

import android.widget.Toast;

final class Audio487749$19 implements Runnable {
    final Audio487749 owner;

    Audio487749$19(Audio487749  owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
