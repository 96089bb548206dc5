/*
 * Fallback that removes dialog 3, clears the pending task, blanks all fields except the item's
 * title and description, and shows dialog 2.
 */
package com.zalvorio.musikdj2019;

final class Audio487751$18 implements Runnable {
    final Audio487751 activity;
    final AudioItem item;

    Audio487751$18(Audio487751 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);

        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfo = null;
        this.activity.trackInfoTitle = this.item.title;
        // These blanks match what the info callback writes when it receives no info.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
