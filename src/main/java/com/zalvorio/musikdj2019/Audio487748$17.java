package com.zalvorio.musikdj2019;

final class Audio487748$17 implements InfoCallback {
	final /* synthetic */ Audio487748 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio487748$17(Audio487748 paramScreenAndroidApplication, AudioItem paramAudioItem) {
		this.this$0 = paramScreenAndroidApplication;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.metadataTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// With no track info, artist, album and year are blanked so the dialog never shows values
		// left from an earlier item.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Title and description always come from the item itself.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
