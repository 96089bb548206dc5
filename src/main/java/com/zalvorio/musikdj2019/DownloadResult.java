package com.zalvorio.musikdj2019;

/** What a stream's SHOUTcast v1 status page told, or an error code below 0 when it told nothing. */
public final class DownloadResult {
	private static final DownloadResult EMPTY = new DownloadResult(0);

	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private String streamTitle = "";
	private final int errorCode;

	DownloadResult(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * The status line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
	 * BITRATE,SONGTITLE, whose song title may hold commas; null when the text is not one.
	 */
	static DownloadResult parse(String line) {
		String[] parts = line.trim().split(",", 7);
		if (parts.length < 6) {
			return null;
		}
		DownloadResult result = new DownloadResult(0);
		try {
			result.currentListeners = Integer.parseInt(parts[0].trim());
			result.online = Integer.parseInt(parts[1].trim());
			result.peakListeners = Integer.parseInt(parts[2].trim());
			result.maxListeners = Integer.parseInt(parts[3].trim());
			result.uniqueListeners = Integer.parseInt(parts[4].trim());
			result.bitrate = Integer.parseInt(parts[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		result.streamTitle = parts.length > 6 ? parts[6].trim() : "";
		return result;
	}

	/** The one result that stands for "no stream info"; screens compare it by identity. */
	static DownloadResult empty() {
		return EMPTY;
	}

	String getStreamTitle() {
		return this.streamTitle;
	}

	int getErrorCode() {
		return this.errorCode;
	}
}
