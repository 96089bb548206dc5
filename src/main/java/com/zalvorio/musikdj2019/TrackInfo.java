package com.zalvorio.musikdj2019;

import android.media.MediaMetadataRetriever;

/** The tags read from a track; a tag that is not there stays null. */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;

	/** The tags of the retriever's data source, or null when it holds none. */
	static TrackInfo from(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		boolean none = info.title == null && info.artist == null && info.album == null && info.year == null;
		return none ? null : info;
	}
}
