/*
 * Checks that SetRingtoneService, started with an intent carrying an audio item, a folder and a
 * ringtone type, stores the track as a media-store row, makes it the default sound for that type
 * and answers with a local RINGTONE_SET or ERROR broadcast. The @Before receiver appends each
 * reply's action to replies in arrival order. Each test calls start, which runs one start command
 * and then idles the loopers so that the reply has arrived before the test takes it with
 * replies.remove(0). The cases cover asset tracks, a downloaded track read from its cache file,
 * and a missing asset.
 */
package com.zalvorio.musikdj2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** SetRingtoneService started as the screens start it; its replies as the screens receive them. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Every extra and reply action the service uses is this prefix plus a short name.
	 */
	private static final String PREFIX = "com.zalvorio.musikdj2019.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The receiver fills this on the main looper; each start is expected to add exactly one entry,
	 * which the test removes from the front.
	 */
	private final List<String> replies = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// An intent filter rejects any intent that carries a category the filter lacks, so this
		// lets replies marked CATEGORY_DEFAULT match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(intent.getAction());
			}
		}, filter);
	}

	@Test
	public void assetTracksBecomeTheDefaultRingtoneNotificationAndAlarmSound() throws Exception {
		// Each row holds the asset folder, the ringtone type as text (1 ringtone, 2 notification,
		// 4 alarm, the RingtoneManager values), the media-store flag column the stored copy must
		// set to 1, and the public directory the copy must sit in.
		String[][] cases = {
				{"Audio487748/playlist_3", "1", MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES},
				{"Audio487749/playlist_4", "2", MediaStore.Audio.Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS},
				{"Audio487751/playlist_5", "4", MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS}};
		for (String[] c : cases) {
			// Only the first file listed in the folder is used, so each folder must hold at least
			// one asset.
			String file = app.getAssets().list(c[0])[0];
			int type = Integer.parseInt(c[1]);
			start(c[0], file, type);
			assertEquals(PREFIX + "RINGTONE_SET", replies.remove(0));

			// The default URI for the type names a media-store row, and that row's DATA column
			// gives the copy's path; the copy's parent directory name and bytes are compared with
			// the case and the asset.
			Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, type);
			try (Cursor row = app.getContentResolver().query(set, null, null, null, null);
					InputStream asset = app.getAssets().open(c[0] + "/" + file)) {
				row.moveToFirst();
				assertEquals(1, row.getInt(row.getColumnIndexOrThrow(c[2])));
				File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
				assertEquals(c[3], copy.getParentFile().getName());
				assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
			}
		}
	}

	@Test
	public void aDownloadedTrackIsSetFromItsCachedCopy() throws Exception {
		String url = "http://localhost:8750/episodes/episode1.ogg";
		// Marking the entry DOWNLOADED with size 3 and setting its flag makes the cache report a
		// complete file, and the three bytes go to the path the cache itself gives for the URL.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		cache.setSizeAndState(url, 3, CacheItem.State.DOWNLOADED);
		cache.setFlag(url, true);
		File cached = new File(cache.getFilePath(url));
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[] {1, 2, 3});
		// The map is registered under this name so the service can find the cached file, and it is
		// unregistered again right after the start so other tests don't see it.
		AudioCacheService.registerCache("audio_cache.dat", cache);
		start("", new AudioItem(url, "Episode", "", AudioItem.TrackType.DOWNLOAD), RingtoneManager.TYPE_NOTIFICATION);
		AudioCacheService.registerCache("audio_cache.dat", null);
		assertEquals(PREFIX + "RINGTONE_SET", replies.remove(0));
		Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		try (Cursor row = app.getContentResolver().query(set, null, null, null, null)) {
			row.moveToFirst();
			File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
			assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
		}
	}

	@Test
	public void aMissingAssetEndsInErrorWithNothingSet() {
		// The folder exists but the file does not, so the service must answer ERROR, leave the
		// alarm default null and add no audio row.
		start("Audio487748/playlist_3", "no_such_track.mp3", RingtoneManager.TYPE_ALARM);
		assertEquals(PREFIX + "ERROR", replies.remove(0));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(0, rows.getCount());
		}
	}

	/**
	 * Wraps a bare asset file name as an ASSET-type AudioItem titled "Track".
	 */
	private void start(String folder, String file, int type) {
		start(folder, new AudioItem(file, "Track", "", AudioItem.TrackType.ASSET), type);
	}

	private void start(String folder, AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// Flags 0 and start id 1 stand for a single ordinary start.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// The worker thread handles the intent; its reply reaches the main looper.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		// The main looper is idled once more because a reply posted while another looper ran is
		// only delivered by this last pass.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
