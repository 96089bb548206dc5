/*
 * Runnable that fills the owner's track-info fields without any fetched data. It closes dialog 3,
 * clears the pending-task fields, takes the title and description from the item, empties artist,
 * album, year and shoutcast, resets the scroll position and shows dialog 2.
 */
package com.zalvorio.musikdj2019;

final class Audio487749$18 implements Runnable {
    final Audio487749 owner;
    final AudioItem item;

    Audio487749$18(Audio487749 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.gettingTrackInfo = null;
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
