package com.zalvorio.musikdj2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a map and registers it with
 * AudioCacheService under that name. A load still running when the service is stopped is CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean stopped;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.zalvorio.musikdj2019.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String reply = "LOADED";
		if (!file.exists()) {
			reply = "FILE_NOT_FOUND";
		} else {
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			try {
				map.readFrom(file);
				if (stopped) {
					reply = "CANCELLED";
				} else {
					AudioCacheService.registerCache(filename, map);
				}
			} catch (IOException | RuntimeException e) {
				reply = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
				"com.zalvorio.musikdj2019.AudioCacheLoader.broadcast." + reply)
				.putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT));
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}
}
