package com.zalvorio.musikdj2019;

import android.content.Context;

/** Playback preferences. Only streaming exists, so that is the player type. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
