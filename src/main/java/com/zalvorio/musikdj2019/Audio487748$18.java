package com.zalvorio.musikdj2019;

final class Audio487748$18 implements Runnable {
	final /* synthetic */ Audio487748 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio487748$18(Audio487748 paramScreenAndroidApplication, AudioItem paramAudioItem) {
		this.this$0 = paramScreenAndroidApplication;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Shows the same dialog without any lookup result. Every field except title and
		// description is blank.
		this.this$0.removeDialog(3);
		this.this$0.metadataTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
