/*
 * Listens for a stream-info download on behalf of one player and one audio item. On completion it
 * hands the item and result to access$3300. Only error codes -3 and -1 are recorded, in
 * streamError; every other code is ignored.
 */
package com.zalvorio.musikdj2019;

final class Audioplayer_1584346739_e549eca8e1$16 implements StreamInfoTask.DownloadListener {
    final Audioplayer_1584346739_e549eca8e1 outer;

    Audioplayer_1584346739_e549eca8e1$16(Audioplayer_1584346739_e549eca8e1 paramAudioPlayer, AudioItem paramAudioItem) {
        outer = paramAudioPlayer;
        item = paramAudioItem;
    }
	final AudioItem item;

    @Override
    public final void onComplete(DownloadResult result) {
        Audioplayer_1584346739_e549eca8e1.access$3300(outer, item, result);
    }

    @Override
    public final void onError(String err, int errCode) {
        if ((errCode == -3) || (errCode == -1)) {
			outer.streamError = err;
		}
    }
}
