/*
 * Forwards a finished stream-info download for one item to the owner's showTrackInfo; on error
 * code -3 or -1 it stores the returned HTML in the owner's lastBadHtml, and it ignores other
 * codes.
 */
package com.zalvorio.musikdj2019;

final class Audio487748$16 implements StreamInfoTask.DownloadListener {
	final Audio487748 owner;
	final AudioItem item;

	Audio487748$16(Audio487748 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult downloadResult) {
		this.owner.showTrackInfo(this.item, downloadResult);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.owner.lastBadHtml = html;
		}
	}
}
