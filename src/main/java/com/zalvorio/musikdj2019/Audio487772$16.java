/*
 * Receives the result of a StreamInfoTask download for one AudioItem: success goes to
 * showTrackInfo, and for error codes -3 or -1 the leftover HTML is kept in lastBadHtml.
 */
package com.zalvorio.musikdj2019;

final class Audio487772$16 implements StreamInfoTask.DownloadListener {
    final Audio487772 audio;
    final AudioItem item;

    Audio487772$16(Audio487772 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String htmlLeft, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = htmlLeft;
        }
    }
}
