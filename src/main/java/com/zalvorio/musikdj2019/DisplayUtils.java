package com.zalvorio.musikdj2019;

import android.content.Context;

/** Display facts for ColumnGridLayoutManager's column count. */
public final class DisplayUtils {
	private DisplayUtils() {
	}

	/** Whether grids adapt their column count to the view's width. */
	static boolean useAdaptiveColumns(Context context) {
		return true;
	}

	/** The width in px over which a grid's given span count is laid out: the display's width. */
	static int getReferenceWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
