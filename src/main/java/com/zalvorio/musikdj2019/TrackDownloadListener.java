/*
 * Download callback for a stream's track info. A result goes to the owner's showStreamTrackInfo
 * for the item, while errors with code -3 or -1 keep their HTML in lastBadHtml and any other error
 * code is ignored.
 */
package com.zalvorio.musikdj2019;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio487767 owner;
    final AudioItem item;

    TrackDownloadListener(Audio487767 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        owner.showStreamTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = html;
    }
}
