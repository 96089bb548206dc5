package com.zalvorio.musikdj2019;

import android.widget.Toast;

final class Audio487748$19 implements Runnable {
	final /* synthetic */ Audio487748 this$0;

	Audio487748$19(Audio487748 paramScreenAndroidApplication) {
		this.this$0 = paramScreenAndroidApplication;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Only closes dialog 3 and shows a toast. The track info fields are left unchanged.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
