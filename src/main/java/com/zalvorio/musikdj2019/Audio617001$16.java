/*
 * A download listener bound to an Audio617001 and one AudioItem: a result goes to showTrackInfo
 * for that item, and error codes -3 or -1 store the message text in lastBadHtml.
 */
package com.zalvorio.musikdj2019;

final class Audio617001$16 implements StreamInfoTask.DownloadListener {
    final Audio617001 outer;
    final AudioItem item;

    Audio617001$16(Audio617001 audio617001new, AudioItem audioItem) {
        outer = audio617001new;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i) {
        // Other error codes are ignored.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}
