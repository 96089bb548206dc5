package com.zalvorio.musikdj2019;

/**
 * Handles a track-info result for one item: it removes dialog 3, clears the owner's pending task
 * and item, fills the owner's track-info fields from the result and the item, then shows dialog 2.
 */
final class Audio487748$17 implements InfoCallback {
	final Audio487748 owner;
	final AudioItem item;

	Audio487748$17(Audio487748 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.metadataTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
