/*
 * Tests AudioService on Robolectric's shadow media player, where every source lasts 10 s and takes
 * 100 ms to prepare. STATE_CHANGED values go into states, and the other broadcasts go into events
 * in arrival order. Commands are sent as start intents, and idle() moves the main looper's clock
 * so preparing, playing, completion and position updates happen on demand. The tests cover
 * transport controls and the notification, asset playlists, cached copies, repeat modes at a
 * track's end, loading a missing playlist through a PendingIntent, and error paths.
 */
package com.zalvorio.musikdj2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of the extra names. ID is both the playlist id and the class name the notification
	 * opens.
	 */
	static final String X = "com.zalvorio.musikdj2019.extra.";
	static final String ID = "com.zalvorio.musikdj2019.Audio487748";
	/**
	 * The shadow player fetches nothing, so no server is needed for these URLs.
	 */
	static final String[] URIS = {"http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3"};

	final Application app = RuntimeEnvironment.getApplication();
	final List<String> states = new ArrayList<>();
	/**
	 * A POSITION_CHANGED without a position extra is recorded as -1.
	 */
	final List<String> events = new ArrayList<>();
	ServiceController<AudioService> controller;
	AudioService service;

	@Before
	public void setUp() {
		// Every source, asset descriptor or URL, is a 10 s track that takes 100 ms to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction("com.zalvorio.musikdj2019.broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String name = intent.getAction().replace("com.zalvorio.musikdj2019.broadcast.", "");
				if (name.equals("STATE_CHANGED")) {
					states.add(intent.getStringExtra(X + "STATE"));
				} else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
					events.add("text:" + intent.getStringExtra(X + "NOW_PLAYING_TEXT"));
				} else if (name.equals("ERROR")) {
					events.add("error:" + intent.getStringExtra(X + "ERROR_MESSAGE"));
				} else if (name.equals("POSITION_CHANGED")) {
					events.add("position:" + intent.getIntExtra(X + "SEEK_POSITION", -1));
				} else {
					events.add(name);
				}
			}
		}, filter);
		// Created but not started; the first command comes through send.
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
	}

	static Playlist playlist(String folder, String type, String... uris) {
		String[] titles = new String[uris.length];
		String[] types = new String[uris.length];
		// Titles are "Track 0", "Track 1" and so on, and every track gets the same type.
		for (int i = 0; i < uris.length; i++) {
			titles[i] = "Track " + i;
			types[i] = type;
		}
		return new Playlist.PlaylistBuilder(ID, folder).addTracks(uris, titles, new String[0], types).build();
	}

	void send(String action, int index) {
		// idle(0) runs the work the command posted without advancing the clock.
		controller.withIntent(new Intent(action, null, app, AudioService.class).putExtra(X + "TRACK_INDEX", index)).startCommand(0, 1);
		idle(0);
	}

	static void idle(long millis) {
		// Moves the looper clock, so idle(1000) covers the 100 ms prepare and a second of
		// playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsPausesResumesSeeksAndStopsWithBroadcastsAndNotification() {
		service.setPlaylist(playlist("Audio487748/playlist_3", "download", URIS));
		send(service.getPlayAction(), 1);
		// Straight after the command only Preparing has been sent, since preparing takes 100 ms of
		// looper time.
		assertEquals(Arrays.asList("Preparing"), states);
		assertEquals(Arrays.asList("TRACK_CHANGED", "text:Track 1"), events);
		idle(1000);
		assertTrue(service.isPlaying() && service.hasTrack() && service.isStreaming());
		assertEquals(10000, service.getDuration());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Track 1", service.getNowPlayingText());
		assertTrue(events.get(events.size() - 1).startsWith("position:"));

		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ID, open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		service.seekTo(5000);
		idle(0);
		// At least 5000 rather than equal, since playback keeps running after the seek.
		assertTrue(service.getCurrentPosition() >= 5000);
		send(service.getPauseAction(), -1);
		int pausedAt = service.getCurrentPosition();
		idle(2000);
		// Two seconds pass while paused, and the position does not move.
		assertEquals(pausedAt, service.getCurrentPosition());
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying() && service.getCurrentPosition() >= pausedAt);
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped() && !service.hasTrack());
		// The full sequence shows that resuming goes straight to Playing, with no second
		// Preparing.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void nextAndPreviousPlayTheNeighboursFromTheAssetFolder() {
		// Tracks typed "asset" play from the playlist's folder, so isStreaming is false.
		service.setPlaylist(playlist("Audio487748/playlist_3", "asset", "intro.ogg", "groove.ogg"));
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		idle(200);
		assertEquals("groove.ogg", service.getCurrentItem().uri);
		assertTrue(service.isPlaying() && !service.isStreaming());
		send(service.getPreviousAction(), -1);
		idle(200);
		assertEquals("intro.ogg", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
	}

	@Test
	public void aCachedCopyPlaysInsteadOfTheStream() throws Exception {
		// A cache entry with its flag set and an empty file at its path, registered under the
		// shared name. The service then plays that copy instead of streaming.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		cache.setFlag(URIS[0], true);
		File copy = new File(cache.getFilePath(URIS[0]));
		copy.getParentFile().mkdirs();
		copy.createNewFile();
		AudioCacheService.registerCache("audio_cache.dat", cache);
		service.setPlaylist(playlist("f", "download", URIS));
		send(service.getPlayAction(), 0);
		idle(200);
		assertTrue(service.isPlaying() && !service.isStreaming());
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	@Test
	public void completionAdvancesByRepeatMode() {
		// Playing index 2 of 3 and idling 10.5 s, past the 10 s length: OFF stops, which is
		// reported as -1, ONE_TRACK plays index 2 again, and ALL_TRACKS wraps to 0.
		assertEquals(-1, indexAfterLastTrackEnds(Playlist.RepeatMode.OFF));
		assertEquals(2, indexAfterLastTrackEnds(Playlist.RepeatMode.ONE_TRACK));
		assertEquals(0, indexAfterLastTrackEnds(Playlist.RepeatMode.ALL_TRACKS));
	}

	int indexAfterLastTrackEnds(Playlist.RepeatMode mode) {
		service.setPlaylist(playlist("f", "download", URIS));
		service.setRepeatMode(mode);
		send(service.getPlayAction(), 2);
		idle(10500);
		return service.isPlaying() ? service.getPlaylist().getCurrentIndex() : -1;
	}

	@Test
	public void autoplayLoadsAPlaylistItDoesNotHoldThenPlays() throws Exception {
		// The service does not hold a playlist with ID, so a PLAY carrying a load PendingIntent
		// must first start the playlist manager.
		new Playlist.PlaylistFile(playlist("Audio487748/playlist_3", "download", URIS)).save(app, "Audio487748_playlist.json");
		Intent load = Audio487748_PlaylistManager.createLoadIntent(app, "Audio487748_playlist.json");
		Intent play = new Intent("com.zalvorio.musikdj2019.audio.action.PLAY", null, app, AudioService.class)
				.putExtra(X + "TRACK_INDEX", 2).putExtra(X + "PLAYLIST_ID", ID).putExtra(X + "TITLE", "Track 2")
				.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		assertEquals(play.getAction(), service.getPlayAction());
		controller.withIntent(play).startCommand(0, 1);

		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals(load.getAction(), sent.getAction());
		// No state is broadcast until the manager has loaded the playlist.
		assertTrue(states.isEmpty());
		// Runs the manager's intent by hand; afterwards the service plays track 2 of the loaded
		// list.
		Robolectric.buildIntentService(Audio487748_PlaylistManager.class, sent).create().handleIntent();
		idle(200);
		assertEquals(ID, service.getPlaylist().id);
		assertEquals(URIS[2], service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
	}

	@Test
	public void aTrackThatCannotBeOpenedOrAnEmptyPlaylistEndsInError() {
		// An asset that cannot be opened goes Preparing then Stopped, with an error naming the
		// track's title.
		service.setPlaylist(playlist("no/such/folder", "asset", "missing.mp3"));
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("Preparing", "Stopped"), states);
		assertTrue(events.get(events.size() - 1).startsWith("error:" + app.getString(R.string.unable_to_play, "Track 0")));
		assertTrue(service.isStopped() && service.getCurrentItem() == null);

		events.clear();
		// An empty playlist sends only an error, with no state broadcast, and the playlist is
		// kept.
		service.setPlaylist(playlist("f", "download"));
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("error:" + app.getString(R.string.error_no_playlist)), events);
		assertNotNull(service.getPlaylist());
		assertTrue(service.isStopped());
	}
}
