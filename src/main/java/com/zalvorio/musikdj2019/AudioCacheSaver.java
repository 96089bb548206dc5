package com.zalvorio.musikdj2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files,
 * in the foreground. With no map registered, or when the service is stopped first, it is CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean stopped;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService; the channel is AudioCacheService's.
		startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.zalvorio.musikdj2019.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String reply = "SAVED";
		if (map == null || stopped) {
			reply = "CANCELLED";
		} else {
			try {
				map.writeTo(getFileStreamPath(filename));
			} catch (IOException e) {
				reply = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
				"com.zalvorio.musikdj2019.AudioCacheSaver.broadcast." + reply)
				.putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT));
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}
}
