/*
 * A Runnable bound to an Audio617001 and one AudioItem that closes dialog 3, clears trackInfoTask
 * and gettingTrackInfo, and sets the track-info fields just as Audio617001$17 does for a null
 * result.
 */
package com.zalvorio.musikdj2019;

final class Audio617001$18 implements Runnable {
    final Audio617001 outer;
    final AudioItem item;

    Audio617001$18(Audio617001 audio617001new, AudioItem audioItem) {
        outer = audio617001new;
        item = audioItem;
    }

    /**
     * Shows dialog 2 with only the item's title and description.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.gettingTrackInfo = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Scroll is reset so the dialog opens at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
