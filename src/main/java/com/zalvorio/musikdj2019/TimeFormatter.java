package com.zalvorio.musikdj2019;

/** Formats a playback position or duration. */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** ms as m:ss, e.g. 65000 as "1:05". */
	public static String format(int ms) {
		int seconds = ms / 1000;
		return (seconds / 60) + ":" + String.format(java.util.Locale.US, "%02d", seconds % 60);
	}
}
