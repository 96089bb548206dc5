package com.zalvorio.musikdj2019;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads and shows no ads, so the
 * screens' ad layout stays empty.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void loadAd(Activity activity, LinearLayout layout) {
	}

	public static void refresh() {
	}
}
