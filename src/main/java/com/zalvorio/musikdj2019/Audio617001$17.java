/*
 * A callback that closes dialog 3, clears the pending track-info task, fills Audio617001's
 * track-info fields from the result and the item, then shows dialog 2.
 */
package com.zalvorio.musikdj2019;

final class Audio617001$17 implements InfoCallback {

    final Audio617001 outer;
    final AudioItem item;

    Audio617001$17(Audio617001 audio617001new, AudioItem audioItem) {
        outer = audio617001new;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.gettingTrackInfo = null;
        outer.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year, so the dialog still shows the title
        // and description.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Scroll is reset so the new info starts at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
