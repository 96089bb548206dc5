package com.zalvorio.musikdj2019;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme for the screens' toolbar and controls. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The colour that a theme attribute such as colorPrimary holds. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}

	/** The resource id that a theme attribute such as toolbar_theme points at, 0 if unset. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** A context themed with the given style. */
	public static Context resolveTheme(Context context, int style) {
		return new ContextThemeWrapper(context, style);
	}

	/** The theme's textColorPrimary. */
	public static int getTextColor(Context context) {
		return themeColor(context, android.R.attr.textColorPrimary, 0);
	}

	/** The theme's textColorSecondary, or the fallback if it has none. */
	public static int getSecondaryColor(Context context, int fallback) {
		return themeColor(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int themeColor(Context context, int attr, int fallback) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
