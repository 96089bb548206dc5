/*
 * Handles track info for one AudioItem: removes dialog 3, clears the pending metadata task and
 * item, fills the track info fields from the result and the item, and shows dialog 2.
 */
package com.zalvorio.musikdj2019;

final class Audio487772$17 implements InfoCallback {
    final Audio487772 audio;
    final AudioItem item;

    Audio487772$17(Audio487772 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.gettingTrackItem = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked as in the
        // Runnable fallback.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
