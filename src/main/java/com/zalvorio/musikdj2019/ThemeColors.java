package com.zalvorio.musikdj2019;

import android.content.Context;

/** The app name that the screens' share text falls back on. */
public final class ThemeColors {
	private ThemeColors() {
	}

	/** The string resource id of the app's label (0 when the label is not a resource). */
	public static int getDefault(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The string with the given id, or the app's label when the id is not set. */
	public static String getName(Context context, int id) {
		return id > 0 ? context.getString(id)
				: String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
