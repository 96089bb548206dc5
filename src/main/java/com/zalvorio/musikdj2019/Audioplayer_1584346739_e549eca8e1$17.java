/*
 * Handles the track-info lookup result for one audio item. It removes dialog 3, fills the player's
 * info fields from the item and the TrackInfo, sets trackInfoReady, and shows dialog 2. The
 * player's access$5300, access$5100 and access$5500 hooks run around the field updates.
 */
package com.zalvorio.musikdj2019;

final class Audioplayer_1584346739_e549eca8e1$17 implements InfoCallback {
    final Audioplayer_1584346739_e549eca8e1 outer;

    Audioplayer_1584346739_e549eca8e1$17(Audioplayer_1584346739_e549eca8e1 paramAudioPlayer, AudioItem paramAudioItem) {
        outer = paramAudioPlayer;
        item = paramAudioItem;
    }
	final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        outer.removeDialog(3);
        Audioplayer_1584346739_e549eca8e1.access$5300(outer);
        outer.infoTitle = item.title;

        // A null TrackInfo still leads to dialog 2, with the artist, album and genre left blank
        // but the title and URL taken from the item.
        if (ti != null) {
            outer.infoArtist = ti.artist;
			outer.infoAlbum = ti.album;
			outer.infoGenre = ti.genre;
        }
		else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
		outer.infoUrl = item.url;

		Audioplayer_1584346739_e549eca8e1.access$5100(outer);
        outer.trackInfoReady = true;

		Audioplayer_1584346739_e549eca8e1.access$5500(outer);
        outer.showDialog(2);
    }
}
