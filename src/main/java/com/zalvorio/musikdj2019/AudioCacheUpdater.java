package com.zalvorio.musikdj2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records the download of KEY as cached in the cache file AUDIO_CACHE_FILENAME (not the current
 * one) and saves that file, in the foreground. The map registered under that name is updated if
 * there is one. When the service is stopped first, the update is CANCELLED.
 */
public class AudioCacheUpdater extends IntentService {
	private volatile boolean stopped;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService; the channel is AudioCacheService's.
		startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.zalvorio.musikdj2019.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.zalvorio.musikdj2019.extra.KEY");
		String reply = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				File file = getFileStreamPath(filename);
				if (file.exists()) {
					map.readFrom(file);
				}
			}
			if (stopped) {
				reply = "CANCELLED";
			} else {
				map.setFlag(key, true);
				map.setState(key, CacheItem.State.DOWNLOADED);
				map.writeTo(getFileStreamPath(filename));
			}
		} catch (IOException | RuntimeException e) {
			reply = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
				"com.zalvorio.musikdj2019.AudioCacheUpdater.broadcast." + reply)
				.putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT));
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}
}
