/*
 * Receives track info for one item, clears the activity's pending track-info task, fills its
 * track-info fields, and shows dialog 2 after removing dialog 3.
 */
package com.zalvorio.musikdj2019;

final class Audio487751$17 implements InfoCallback {
    final Audio487751 activity;
    final AudioItem item;

    Audio487751$17(Audio487751 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);

        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfo = null;
        this.activity.trackInfoTitle = this.item.title;

        // With no info, artist, album and year become empty strings, so the dialog cannot show
        // values left from an earlier item.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // Title and description always come from the item, not from the info.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
