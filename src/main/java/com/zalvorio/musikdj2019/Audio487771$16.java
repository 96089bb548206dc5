package com.zalvorio.musikdj2019;

final class Audio487771$16 implements StreamInfoTask.DownloadListener {
    final AudioItem val$item;
    final Audio487771 this$0;
    Audio487771$16(Audio487771 activity, AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }

    /**
     * Keeps the message that comes with error codes -3 and -1.
     */
    @Override
    public final void onError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            // Each matching error overwrites the previous message, so only the latest one is kept.
            this.this$0.lastBadHtml = message;
        }
    }

    /**
     * Passes the download result on to the activity.
     */
    @Override
    public final void onDownloaded(DownloadResult downloadResult) {
        // Passes along the item this listener was created with.
        this.this$0.showTrackInfoDialog(this.val$item, downloadResult);
    }
}
