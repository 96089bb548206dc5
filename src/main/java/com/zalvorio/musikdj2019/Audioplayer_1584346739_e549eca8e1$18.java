/*
 * A fallback to the track-info callback: it shows dialog 2 with only the item's title and URL and
 * every other field blank. Unlike that callback, it calls access$5500 before the fields are filled
 * rather than after.
 */
package com.zalvorio.musikdj2019;

final class Audioplayer_1584346739_e549eca8e1$18 implements Runnable {
    final Audioplayer_1584346739_e549eca8e1 outer;

    Audioplayer_1584346739_e549eca8e1$18(Audioplayer_1584346739_e549eca8e1 paramAudioPlayer, AudioItem paramAudioItem) {
        outer = paramAudioPlayer;
        item = paramAudioItem;
    }
	final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);

        Audioplayer_1584346739_e549eca8e1.access$5300(outer);
		Audioplayer_1584346739_e549eca8e1.access$5500(outer);

        outer.infoTitle = this.item.title;

        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;

		Audioplayer_1584346739_e549eca8e1.access$5100(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
    }
}
