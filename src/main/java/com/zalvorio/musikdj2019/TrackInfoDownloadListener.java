/*
 * Passes stream-info download events for one audio item to the owner. A result goes to
 * showTrackInfo with that item, and an error keeps its returned text in lastBadHtml for codes -3
 * and -1.
 */
package com.zalvorio.musikdj2019;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
  final Audio487773 owner;

  final AudioItem item;
  
  TrackInfoDownloadListener(Audio487773 audio, AudioItem audioItem) {
    this.owner = audio;
    this.item = audioItem;
  }
  
    @Override
    public final void onDownloaded(DownloadResult downloadResult) {
        this.owner.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onError(String html, int downloadError) {
        // Keep the returned text only for these error codes.
        switch (downloadError) {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
                return;
            // Any other error code leaves lastBadHtml unchanged.
            default:
                return;
        }
    }
}
