package com.zalvorio.musikdj2019;

final class Audio487748$16 implements StreamInfoTask.DownloadListener {
	final /* synthetic */ Audio487748 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio487748$16(Audio487748 paramScreenAndroidApplication, AudioItem paramAudioItem) {
		this.this$0 = paramScreenAndroidApplication;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult downloadResult) {
		this.this$0.showTrackInfo(this.val$item, downloadResult);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 record the returned html. All other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.this$0.lastBadHtml = html;
		}
	}
}
