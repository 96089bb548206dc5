/*
 * Declares the cache operations that clients call with a track's source string as key: starting,
 * cancelling and deleting downloads, querying an entry, its paths and state, and setting its size,
 * flag and state.
 */
package com.zalvorio.musikdj2019;

import android.app.PendingIntent;

/** The audio cache as its clients see it (AudioCacheService implements it); not an ad class. */
public interface AdHolder {
	boolean startDownload(String from);

	void cancelDownload(String from);

	boolean deleteCached(String from);

	CacheItem getItem(String from);

	boolean isDownloaded(String from);

	boolean isInCache(String from);

	String getCacheDirectory();

	String getFilePath(String from);

	String getPartialPath(String from);

	void setItemSize(String from, int bytes);

	void setItemFlag(String from, boolean flag);

	void setItemStatus(String from, CacheItem.State state);

	/**
	 * The size is stored before the state, so a listener told of the new state already sees the
	 * new size.
	 */
	void setItemSizeAndState(String from, int bytes, CacheItem.State state);

	boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void switchFile(String filename);

	interface StatusListener {
		/**
		 * AudioCacheMap.setState calls this after leaving its lock, on whichever thread set the
		 * state.
		 */
		void onStatusChanged(String from, CacheItem.State state);
	}
}
