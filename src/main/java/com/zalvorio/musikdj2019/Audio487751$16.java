/*
 * Listens for one item's stream-info download. A result goes to the activity's showTrackInfo for
 * that item, and only error codes -3 and -1 store the message in lastBadHtml.
 */
package com.zalvorio.musikdj2019;

final class Audio487751$16 implements StreamInfoTask.DownloadListener {
    final Audio487751 activity;
    final AudioItem item;

    Audio487751$16(Audio487751 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult f) {
        this.activity.showTrackInfo(this.item, f);
    }

    @Override
    public final void onError(String message, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            this.activity.lastBadHtml = message;
        }
    }
}
