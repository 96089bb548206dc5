/*
 * Repeats a caller's Runnable on the main thread every 500 ms while running. start() posts a loop
 * that re-posts itself after each tick, so the first tick comes 500 ms after start(). stop()
 * clears the flag and removes any pending post, which ends the chain.
 */
package com.zalvorio.musikdj2019;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
public class BlinkController {
	private static final long INTERVAL_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			// The flag is checked again here, so that a post still queued after stop() neither
			// ticks nor re-posts.
			if (BlinkController.this.running) {
				BlinkController.this.tick.run();
				BlinkController.this.handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// This guard stops a second start() from adding a parallel chain, which would double the
		// tick rate.
		if (!this.running) {
			this.running = true;
			this.handler.postDelayed(this.loop, INTERVAL_MS);
		}
	}

	public void stop() {
		this.running = false;
		this.handler.removeCallbacks(this.loop);
	}
}
