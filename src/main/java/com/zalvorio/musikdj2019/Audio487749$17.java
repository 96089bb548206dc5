/*
 * Handles track info arriving for one item. It closes dialog 3, clears the owner's pending-task
 * fields and fills its track-info fields before showing dialog 2. Artist, album and year come from
 * the result, or become empty strings when the result is null. The title and description always
 * come from the item, and the scroll position resets to 0.
 */
package com.zalvorio.musikdj2019;

final class Audio487749$17 implements InfoCallback {
    final Audio487749 owner;
    final AudioItem item;

    Audio487749$17(Audio487749 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.gettingTrackInfo = null;
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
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
