package com.zalvorio.musikdj2019;

/** One track's entry in the audio cache. */
public class CacheItem {
	public enum State {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
	}

	public State state = State.NONE;
	/** Set while a usable cached copy of the track is kept. */
	public boolean cached;
	/** Name of the track's file in the cache directory. */
	public String filename;
	public int size;
	String tempPath;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
