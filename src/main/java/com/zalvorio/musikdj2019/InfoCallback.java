package com.zalvorio.musikdj2019;

/** Receives a tag reader's result once, on the main thread. */
public interface InfoCallback {
	/** @param trackInfo the tags, or null when nothing could be read */
	void onTrackInfo(TrackInfo trackInfo);
}
