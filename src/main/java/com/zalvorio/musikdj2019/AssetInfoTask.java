/*
 * Reads the tags of an asset through its file descriptor with a MediaMetadataRetriever and hands
 * the resulting TrackInfo, or null when reading fails, to the callback in onPostExecute.
 */
package com.zalvorio.musikdj2019;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of an asset, then closes its descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final InfoCallback callback;

	AssetInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	TrackInfo read(AssetFileDescriptor fd) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick out the asset's bytes inside the larger file the
			// descriptor belongs to.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				fd.close();
			} catch (IOException e) {
				// the tags are read already
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// info may be null, so the callback must accept null.
		this.callback.onTrackInfo(info);
	}
}
