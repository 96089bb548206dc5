/*
 * Runs two playlist manager services in Robolectric with the action intents their screens send,
 * and records every local broadcast they answer with. setUp registers one receiver for all
 * broadcast kinds of both screens. request builds an explicit action intent named after the
 * manager class. handle runs one intent through a newly created service, drains the main looper so
 * queued broadcasts arrive, and reduces the last one to its kind and STATUS extra. The tests cover
 * loading fresh, stale and missing files, expanding with a save, saving, and a cancel that ends
 * the next load and expand.
 */
package com.zalvorio.musikdj2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Two managers stand for the thirteen, driven with the intents their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix shared by every action and extra; actions put the screen name after it, and extras
	 * live under X.
	 */
	static final String P = "com.zalvorio.musikdj2019.";
	static final String X = P + "PlaylistManager.extra.";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper by the receiver; handle clears it first, so index 0 is the first
	 * broadcast of the current intent.
	 */
	final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		// Ten actions in all, two screens times five kinds, each shaped as prefix + screen +
		// .PlaylistManager.broadcast. + kind; a broadcast with any other action is not recorded.
		for (String screen : new String[] {"Audio487748", "Audio487749"}) {
			for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(P + screen + ".PlaylistManager.broadcast." + b);
			}
		}
		// An intent filter matches only if every category of the intent is in the filter, so this
		// lets broadcasts that carry DEFAULT still reach the receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager delivers on the main looper, so received grows only when a test
		// idles that looper.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	Intent request(Class<?> manager, String action, String file) {
		// Example: Audio487748_PlaylistManager gives the screen Audio487748 and the action
		// com.zalvorio.musikdj2019.Audio487748.PlaylistManager.action.LOAD.
		String screen = manager.getSimpleName().replace("_PlaylistManager", "");
		// The component is set, so the intent goes to that manager class whatever its action; a
		// null file still puts a FILENAME extra, holding null.
		return new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager).putExtra(X + "FILENAME", file);
	}

	/** The last broadcast's action without its prefix, and its STATUS extra if any. */
	String handle(Class<? extends IntentService> manager, Intent intent) {
		received.clear();
		// handleIntent calls onHandleIntent on the test thread, so the work has finished when this
		// line returns.
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
		// Sends the broadcasts the manager queued; without this, received would still be empty
		// here.
		shadowOf(Looper.getMainLooper()).idle();
		// A manager that broadcast nothing leaves received empty, and this get throws, which fails
		// the test.
		Intent last = received.get(received.size() - 1);
		String status = last.getStringExtra(X + "STATUS");
		// Drops everything up to and including broadcast., so an ERROR broadcast with STATUS X
		// becomes "ERROR X", and one without STATUS stays the bare kind.
		return last.getAction().replaceFirst(".*broadcast\\.", "") + (status != null ? " " + status : "");
	}

	@Test
	public void loadGivesAFreshPlaylistAndReportsStaleAndMissingFiles() throws Exception {
		Playlist saved = AudioServiceTest.playlist("Audio487748/playlist_3", "asset", "a.ogg", "b.ogg");
		// The file is written with the current time as its timestamp, so the first load finds it
		// fresh.
		new Playlist.PlaylistFile(saved).save(app, "Audio487748_playlist.json");
		Intent load = request(Audio487748_PlaylistManager.class, "LOAD", "Audio487748_playlist.json");

		assertEquals("PLAYLIST_LOADED", handle(Audio487748_PlaylistManager.class, load));
		assertEquals(PlaylistStatus.FRESH, Audio487748_PlaylistManager.readStatus(app));
		Playlist loaded = Audio487748_PlaylistManager.getCurrentPlaylist();
		// Index 0 is the LOADED broadcast of the load just handled, and it carries the playlist's
		// id.
		assertEquals(AudioServiceTest.ID, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
		assertEquals("Audio487748/playlist_3", loaded.folder);
		assertEquals("b.ogg", loaded.getUri(1));

		File file = app.getFileStreamPath("Audio487748_playlist.json");
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// 86400000 ms is one day, so the timestamp moves back 48 hours, and the manager then
		// answers NOT_LOADED with STALE.
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		// replaceFirst rewrites only the first timestamp field, keeping the rest of the JSON as
		// saved.
		Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo).getBytes(StandardCharsets.UTF_8));
		assertEquals("PLAYLIST_NOT_LOADED STALE", handle(Audio487748_PlaylistManager.class, load));
		// The intent from createLoadIntent loads the same two-day-old file that the plain request
		// refused.
		assertEquals("PLAYLIST_LOADED", handle(Audio487748_PlaylistManager.class,
				Audio487748_PlaylistManager.createLoadIntent(app, "Audio487748_playlist.json")));

		// putExtra replaces the earlier FILENAME, so the same LOAD intent now names a file that
		// does not exist.
		load.putExtra(X + "FILENAME", "missing.json");
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(Audio487748_PlaylistManager.class, load));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio487748_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandBuildsTheTracksFromTheScreensArraysAndSavesThem() {
		// Expansion starts from a loaded playlist that holds only its id and folder and no tracks.
		Audio487749_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(P + "Audio487749", "Audio487749/playlist_4").build());
		Intent expand = request(Audio487749_PlaylistManager.class, "EXPAND", "Audio487749_playlist.json")
				.putExtra(X + "FILES_RES_ID", R.array.Audio487749_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio487749_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio487749_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio487749_track_types)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);

		// handle returns the last broadcast, so SAVED proves the save ran after the expansion.
		assertEquals("PLAYLIST_SAVED", handle(Audio487749_PlaylistManager.class, expand));
		// The EXPANDED broadcast came first, before SAVED.
		assertTrue(received.get(0).getAction().endsWith("broadcast.PLAYLIST_EXPANDED"));
		assertEquals(PlaylistStatus.SAVED, Audio487749_PlaylistManager.getStatus(app));
		Playlist expanded = Audio487749_PlaylistManager.getLoadedPlaylist();
		String[] files = app.getResources().getStringArray(R.array.Audio487749_track_files);
		assertEquals(files.length, expanded.size());
		assertEquals(files[0], expanded.getUri(0));
		// The folder of the loaded playlist carries over into the expanded one.
		assertEquals("Audio487749/playlist_4", expanded.folder);
		assertTrue(app.getFileStreamPath("Audio487749_playlist.json").isFile());
	}

	@Test
	public void saveWritesTheCurrentPlaylistAndCancelStopsTheNextLoadAndExpand() {
		// A one-track playlist set directly as current, with no load first.
		Audio487748_PlaylistManager.setCurrentPlaylist(AudioServiceTest.playlist("Audio487748/playlist_3", "asset", "a.ogg"));
		assertEquals("PLAYLIST_SAVED", handle(Audio487748_PlaylistManager.class,
				request(Audio487748_PlaylistManager.class, "SAVE", "saved.json")));
		assertEquals(PlaylistStatus.SAVED, Audio487748_PlaylistManager.readStatus(app));
		assertTrue(app.getFileStreamPath("saved.json").isFile());

		// Android hands CANCEL to onStartCommand, on the main thread, ahead of the queued work.
		Audio487749_PlaylistManager manager = Robolectric.buildIntentService(Audio487749_PlaylistManager.class, null).create().get();
		// Flags 0 and startId 1, as for a first start.
		manager.onStartCommand(request(Audio487749_PlaylistManager.class, "CANCEL", null), 0, 1);
		// The CANCEL command stops the service itself, without waiting for queued work.
		assertTrue(shadowOf(manager).isStoppedBySelf());
		received.clear();
		// Called directly, as the worker thread would take the queued LOAD after the cancel.
		manager.onHandleIntent(request(Audio487749_PlaylistManager.class, "LOAD", "saved.json"));
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one broadcast, carrying the cancel status and no load result.
		assertEquals(1, received.size());
		assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(X + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio487749_PlaylistManager.getStatus(app));

		// A cancelled expand is reported once, and its status stays.
		Audio487749_PlaylistManager.setLoadedPlaylist(AudioServiceTest.playlist("Audio487749/playlist_4", "asset", "a.ogg"));
		// Cleared so that only the EXPAND broadcasts are counted.
		received.clear();
		manager.onHandleIntent(request(Audio487749_PlaylistManager.class, "EXPAND", "saved.json"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(X + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio487749_PlaylistManager.getStatus(app));
	}
}
