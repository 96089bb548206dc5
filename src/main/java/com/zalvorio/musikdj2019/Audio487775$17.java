/*
 * Handles the track-info result for one AudioItem on the outer object: it closes dialog 3, clears
 * infoTask and pendingInfoItem, fills the trackInfo fields, resets the scroll position and shows
 * dialog 2. Title and description always come from the item.
 */
package com.zalvorio.musikdj2019;

final class Audio487775$17 implements InfoCallback {

    final Audio487775     outer;
    final AudioItem      item;

    Audio487775$17(final Audio487775 outer,
                                final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingInfoItem = null;
        outer.trackInfoTitle = item.title;

        // A null trackInfo still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast =
                "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // and finally show the results dialog
        outer.showDialog(2);
    }
}
