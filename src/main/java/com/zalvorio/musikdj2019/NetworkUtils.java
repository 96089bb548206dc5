package com.zalvorio.musikdj2019;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state for the cache: downloads need a connection, keeping cached files Wi-Fi. */
public final class NetworkUtils {
	private NetworkUtils() {
	}

	/** Whether the active network is a connected Wi-Fi network. */
	public static boolean isWifi() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Whether any network is connected. */
	public static boolean isOnline() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	private static NetworkInfo activeNetwork() {
		Context context;
		try {
			// No caller has a Context at hand: the running application is the one to ask.
			context = (Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			return null;
		}
		ConnectivityManager manager = context == null ? null
				: (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
