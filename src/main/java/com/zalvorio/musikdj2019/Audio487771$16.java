package com.zalvorio.musikdj2019;

final class Audio487771$16 implements StreamInfoTask.DownloadListener {
    final AudioItem item;
    final Audio487771 owner;
    Audio487771$16(Audio487771 activity, AudioItem item) {
        super();
        this.owner = activity;
        this.item = item;
    }

    /**
     * Keeps the message that comes with error codes -3 and -1.
     */
    @Override
    public final void onError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            // Each matching error overwrites the previous message, so only the latest one is kept.
            this.owner.lastBadHtml = message;
        }
    }

    /**
     * Passes the download result on to the activity.
     */
    @Override
    public final void onDownloaded(DownloadResult downloadResult) {
        // Passes along the item this listener was created with.
        this.owner.showTrackInfoDialog(this.item, downloadResult);
    }
}
