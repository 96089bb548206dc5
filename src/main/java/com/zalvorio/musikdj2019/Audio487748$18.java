package com.zalvorio.musikdj2019;

/**
 * Shows the info dialog for one item with only its title and description: it removes dialog 3,
 * clears the pending lookup state, blanks the artist, album, year and shoutcast fields, resets the
 * scroll position, then shows dialog 2.
 */
final class Audio487748$18 implements Runnable {
	final Audio487748 owner;
	final AudioItem item;

	Audio487748$18(Audio487748 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.metadataTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
