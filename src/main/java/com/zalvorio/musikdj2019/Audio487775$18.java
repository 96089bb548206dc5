/*
 * Fills the outer object's track-info fields from one AudioItem alone, leaving artist, album, year
 * and shoutcast text blank. It clears infoTask and pendingInfoItem, then replaces dialog 3 with
 * dialog 2, the same result Audio487775$17 gives for a null TrackInfo.
 */
package com.zalvorio.musikdj2019;

final class Audio487775$18 implements Runnable {

    final Audio487775     outer;
    final AudioItem      item;

    Audio487775$18(final Audio487775 outer,
                                final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Fallback that shows only the item's own title and description.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast =
                "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // show the results dialog
        outer.showDialog(2);
    }
}
