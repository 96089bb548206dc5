/*
 * Reads track tags with MediaMetadataRetriever in read(). In onPostExecute it passes the result to
 * the callback, or null when the source could not be opened or read.
 */
package com.zalvorio.musikdj2019;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a local file or an http(s) URL. */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final InfoCallback callback;

	FileInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	TrackInfo read(String uri) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				// http(s) sources use the overload that takes request headers; the map is empty,
				// so no extra headers are sent.
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// release() runs in finally, so the retriever is freed on both the success and the
			// failure path.
			try {
				retriever.release();
			} catch (IOException e) {
				// the tags are read already
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		this.callback.onTrackInfo(info);
	}
}
