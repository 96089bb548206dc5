/*
 * Opens the track info dialog for one AudioItem without looked-up details, following the
 * InfoCallback's null-result steps with only title and description from the item.
 */
package com.zalvorio.musikdj2019;

final class Audio487772$18 implements Runnable {
    final Audio487772 audio;
    final AudioItem item;

    Audio487772$18(Audio487772 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.gettingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Scroll position is reset so the dialog starts at its top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
