package com.zalvorio.musikdj2019;

import android.os.AsyncTask;

/**
 * A track-info lookup: reads one P in the background; its subclass hands the R to its listener on
 * the main thread. Screens cancel every lookup through this type.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	// Screens that keep the task in a raw TrackInfoTask field pass an Object[] to execute: only the
	// element is handed on, so the array is never cast to P[].
	@Override
	protected final R doInBackground(P... params) {
		return read(params[0]);
	}

	abstract R read(P param);
}
