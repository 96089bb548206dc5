/*
 * Shows the track info dialog filled only from the item: it removes dialog 3, clears the
 * activity's info task and pending item, takes title and description from the item, blanks artist,
 * album, year and Shoutcast, resets scrolling, then shows dialog 2.
 */
package com.zalvorio.musikdj2019;

final class Audio487771$18 implements Runnable {
    final AudioItem item;
    final Audio487771 owner;
    Audio487771$18(Audio487771 activity, AudioItem item) {
        super();
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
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
