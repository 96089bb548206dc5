/*
 * Removes dialog 3 from the owner and shows a long toast saying that track info could not be
 * fetched.
 */
package com.zalvorio.musikdj2019;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio487773 owner;
  
  TrackInfoErrorRunnable(Audio487773 audio) {
    this.owner = audio;
  }
  
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
