/*
 * Download listener for a single item: on success it passes the result to the owner's
 * showTrackInfo for that item, and on error it saves the HTML into lastBadHtml only for codes -3
 * and -1.
 */
package com.zalvorio.musikdj2019;

final class Audio487749$16 implements StreamInfoTask.DownloadListener {
    final Audio487749 owner;
    final AudioItem item;

    Audio487749$16(Audio487749 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
