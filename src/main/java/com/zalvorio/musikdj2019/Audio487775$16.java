/*
 * Relays a StreamInfoTask download for one AudioItem back to the Audio487775 instance: a
 * successful result goes to showTrackInfo together with that item, and an error either keeps the
 * received text in lastBadHtml or is dropped.
 */
package com.zalvorio.musikdj2019;

final class Audio487775$16 implements StreamInfoTask.DownloadListener {

    final Audio487775     outer;
    final AudioItem      item;

    Audio487775$16(final Audio487775 outer,
                                final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final DownloadResult downloadResult) {
        outer.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(final String html, final int retCode) {
        // only return codes -3 and -1 keep the received text
        if ((retCode == -3) ||
                (retCode == -1)) {
            outer.lastBadHtml = html;
        }
    }
}
