package com.zalvorio.musikdj2019;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the
 * owner's metadataTask and pendingTrackItem as they are.
 */
final class Audio487748$19 implements Runnable {
	final Audio487748 owner;

	Audio487748$19(Audio487748 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
