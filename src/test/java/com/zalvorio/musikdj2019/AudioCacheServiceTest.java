/*
 * Drives AudioCacheService the way Android would, through start commands on its Robolectric
 * controller, against a local HTTP server. The server picks its answer from words in the request
 * path. Every matching local broadcast is collected in received. Services that the code under test
 * starts are not run by Robolectric on their own. until() runs them through runStarted and idles
 * the main looper on every poll, while the server answers on its own threads. A latch lets a
 * "slow" download be held open, so a test can cancel it or switch the cache file while it is
 * running.
 */
package com.zalvorio.musikdj2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** AudioCacheService with its downloader, loader, saver and updater, driven as Android drives them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix shared by every action and extra name used here.
	 */
	private static final String X = "com.zalvorio.musikdj2019.";
	/**
	 * Body of every audio response; the downloaded file must hold exactly these bytes.
	 */
	private static final byte[] AUDIO = "ID3 some audio".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Grows in arrival order. await removes the first match, so a second await for the same action
	 * waits for a new broadcast.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * One controller per service class, keyed by class name, so repeated starts reach the same
	 * instance. Each is destroyed in tearDown.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	/**
	 * Holds each "slow" response after its first write until a test or tearDown counts it down.
	 */
	private final CountDownLatch resume = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private int startId;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the one it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// "page" answers with HTML typed text/html. "missing" answers 404. "slow" sends a
			// chunked body (length 0), waits on the latch, then either throws for "broken", ending
			// the body early, or sends AUDIO a second time.
			byte[] body = path.contains("page") ? "<html></html>".getBytes() : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("slow") ? 0 : body.length);
			exchange.getResponseBody().write(body);
			if (path.contains("slow")) {
				exchange.getResponseBody().flush();
				try {
					resume.await();
				} catch (InterruptedException e) {
					return;
				}
				if (path.contains("broken")) {
					throw new IOException("connection lost");
				}
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/";
		// The code under test sees a connected Wi-Fi network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED"}) {
			filter.addAction(X + "AudioCache.broadcast." + action);
		}
		filter.addAction(X + "AudioCacheLoader.broadcast.LOADED");
		filter.addAction(X + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		filter.addAction(X + "AudioCacheSaver.broadcast.SAVED");
		// Adds the default category to the filter so the collected broadcasts match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Registers null under every cache name the tests use, the same reset done later to mimic
		// a new process where nothing is registered.
		for (String name : new String[] {"audio_cache.dat", "a.dat", "b.dat"}) {
			AudioCacheService.registerCache(name, null);
		}
		// The service is only created. Each command then arrives through send or a test's direct
		// call.
		service = start();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<? extends Service> started : running.values()) {
			started.destroy();
		}
		if (controller != null) {
			controller.destroy();
		}
		// Releases any handler still blocked on the latch before the server is stopped.
		resume.countDown();
		server.stop(0);
	}

	private AudioCacheService start() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		return controller.get();
	}

	private void send(String action, Intent extras) {
		// startId is shared with runStarted, so every start command gets a new id.
		controller.withIntent(new Intent(X + "AudioCache.action." + action).putExtras(extras)).startCommand(0, ++startId);
	}

	private void download(String url, boolean autoplay) {
		// The autoplay PendingIntent broadcasts the action "autoplay", which autoplayed() looks
		// for.
		Intent extras = new Intent().putExtra(X + "extra.FROM_URI", url).putExtra(X + "extra.AUTOPLAY", autoplay);
		if (autoplay) {
			extras.putExtra(X + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 1, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE));
		}
		send("DOWNLOAD", extras);
	}

	/** Hands each service started since the last call its intent, in one instance per class. */
	@SuppressWarnings("unchecked")
	private void runStarted() throws Exception {
		// Pops every intent the app passed to startService since the last call, creating each
		// service class once on first use.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			if (!running.containsKey(name)) {
				running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
			}
			running.get(name).withIntent(intent).startCommand(0, ++startId);
		}
	}

	private void until(BooleanSupplier done) throws Exception {
		// Polls every 5 ms and fails after 10 s. Each round hands started services their intents
		// and runs posted main-thread work.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			runStarted();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Intent await(String action) throws Exception {
		// A one-element array, because the lambda cannot assign a local variable.
		Intent[] found = new Intent[1];
		until(() -> {
			for (Intent intent : received) {
				if (intent.getAction().equals(action)) {
					// Removing during the for-each is fine here because the method returns right
					// away, before the iterator moves on.
					received.remove(intent);
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	private boolean autoplayed() {
		// The PendingIntent is a global broadcast: the shadow application keeps what was sent.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("autoplay".equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void downloadPutsTheTrackInTheCacheDirectory() throws Exception {
		String url = base + "song.mp3";
		download(url, false);
		Intent done = await(X + "AudioCache.broadcast.DOWNLOADED");
		// The file in the cache directory is named after the URL's last path segment.
		File file = new File(service.getCacheDirectory(), "song.mp3");
		assertEquals(file.getPath(), done.getStringExtra(X + "extra.TO_PATH"));
		assertEquals(new String(AUDIO), new String(Files.readAllBytes(file.toPath())));
		assertEquals(CacheItem.State.DOWNLOADED, service.getItem(url).state);
		assertTrue(service.getItem(url).cached);
		assertEquals("song.mp3", service.getItem(url).filename);
	}

	@Test
	public void downloadOfACachedTrackAnswersAlreadyInCacheAndStillAutoplays() throws Exception {
		String url = base + "song.mp3";
		download(url, false);
		await(X + "AudioCache.broadcast.DOWNLOADED");
		// The second request for a cached URL gets ALREADY_IN_CACHE, fires autoplay and starts no
		// service.
		download(url, true);
		assertEquals(url, await(X + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "extra.FROM_URI"));
		assertTrue(autoplayed());
		assertNull(shadowOf(app).peekNextStartedService());
		// No download ran, so the "Downloading" notification is not left up.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadWithAutoplayFiresItsPendingIntentOnceDownloaded() throws Exception {
		download(base + "song.mp3", true);
		// Nothing has run the started downloader yet, so autoplay cannot have fired.
		assertFalse(autoplayed());
		await(X + "AudioCache.broadcast.DOWNLOADED");
		assertTrue(autoplayed());
	}

	@Test
	public void refusedTypeAndMissingFileEndInError() throws Exception {
		// page.mp3 comes back typed as HTML and missing.mp3 comes back as 404. Each must end in
		// ERROR and leave no file and no .part file.
		for (String url : new String[] {base + "page.mp3", base + "missing.mp3"}) {
			download(url, false);
			Intent error = await(X + "AudioCache.broadcast.ERROR");
			assertEquals(url, error.getStringExtra(X + "extra.FILE"));
			assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").length() > 0);
			assertEquals(CacheItem.State.ERROR, service.getItem(url).state);
			assertFalse(new File(service.getFilePath(url)).exists());
			assertFalse(new File(service.getFilePath(url) + ".part").exists());
		}
	}

	@Test
	public void cancelStopsADownloadThatIsRunning() throws Exception {
		String url = base + "slow.mp3";
		download(url, false);
		// The handler is blocked after its first write, so the item stays DOWNLOADING until the
		// latch is released.
		until(() -> service.getItem(url).state == CacheItem.State.DOWNLOADING);
		service.cancelDownload(url);
		// Delivers any start intents the cancel produced before the server is released.
		runStarted();
		// The blocked read can now go on. The item must still end CANCELLED with no file and no
		// .part file.
		resume.countDown();
		until(() -> service.getItem(url).state == CacheItem.State.CANCELLED);
		assertFalse(new File(service.getFilePath(url)).exists());
		assertFalse(new File(service.getFilePath(url) + ".part").exists());
	}

	@Test
	public void aDownloadForACacheFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
		String url = base + "slow.mp3";
		service.switchFile("a.dat");
		download(url, false);
		until(() -> service.getItem(url).state == CacheItem.State.DOWNLOADING);
		// Switching files while a.dat's download runs saves a.dat, which the SAVED broadcast
		// reports.
		service.switchFile("b.dat");
		assertEquals("a.dat", await(X + "AudioCache.broadcast.SAVED").getStringExtra(X + "extra.FILENAME"));
		resume.countDown();
		assertEquals(url, await(X + "AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
		assertFalse(service.isDownloaded(url));
		// The finished download is written to a.dat in the same tab-separated line format used for
		// the file at 716, not to the current b.dat.
		assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("a.dat").toPath())).contains("DOWNLOADED\ttrue\t0\t" + url));
	}

	@Test
	public void aDownloadThatFailsAfterASwitchNoLongerHoldsItsUrl() throws Exception {
		// "slow" blocks and "broken" then throws after the release, so the download fails after
		// the switch.
		String url = base + "slow-broken.mp3";
		service.switchFile("a.dat");
		download(url, false);
		until(() -> service.getItem(url).state == CacheItem.State.DOWNLOADING);
		service.switchFile("b.dat");
		resume.countDown();
		until(() -> !service.isPending(url));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
		String url = base + "song.mp3";
		download(url, false);
		await(X + "AudioCache.broadcast.DOWNLOADED");
		// DELETE takes the file away and puts the item back to READY with the cached flag cleared.
		send("DELETE", new Intent().putExtra(X + "extra.FROM_URI", url));
		await(X + "AudioCache.broadcast.DELETED");
		assertFalse(new File(service.getFilePath(url)).exists());
		assertEquals(CacheItem.State.READY, service.getItem(url).state);
		assertFalse(service.getItem(url).cached);
	}

	@Test
	public void aScreensCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
		String url = base + "kept.mp3";
		// A screen's own cache file holding one downloaded line, in the format the cache reads.
		File screenFile = app.getFileStreamPath("Audio487748_cache.dat");
		try (OutputStream out = new FileOutputStream(screenFile)) {
			out.write(("DOWNLOADED\ttrue\t0\t" + url + "\n").getBytes());
		}
		// What a screen does once the cache service is bound.
		service.switchFile("audio_cache.dat");
		service.loadAndMerge("Audio487748_cache.dat");
		assertEquals("Audio487748_cache.dat", await(X + "AudioCache.broadcast.LOADED").getStringExtra(X + "extra.FILENAME"));
		// The merge deletes the screen's file once its entries are in the shared cache.
		until(() -> !screenFile.exists());
		assertTrue(service.isInCache(url));
		assertEquals(CacheItem.State.DOWNLOADED, service.getItem(url).state);
		controller.destroy();
		// Cleared so tearDown does not destroy the service a second time.
		controller = null;
		// Destroying the service has the saver write the shared file.
		assertEquals("audio_cache.dat", await(X + "AudioCacheSaver.broadcast.SAVED").getStringExtra(X + "extra.FILENAME"));
		assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("audio_cache.dat").toPath())).contains(url));
	}

	@Test
	public void theFirstSwitchKeepsWhatTheCacheHeldInMemory() throws Exception {
		String url = base + "song.mp3";
		// State set in memory before any file was switched to.
		service.setItemFlag(url, true);
		service.setItemStatus(url, CacheItem.State.DOWNLOADED);
		service.switchFile("audio_cache.dat");
		// audio_cache.dat does not exist yet, and the items already in memory must survive that
		// load.
		await(X + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		assertTrue(service.isInCache(url));
	}

	@Test
	public void saveCacheWritesTheIndexAndLoadCacheReadsItBack() throws Exception {
		String url = base + "song.mp3";
		service.switchFile("audio_cache.dat");
		// The switch loads the file; it is not there yet, and its answer must not be taken for the later load.
		await(X + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		service.setItemFlag(url, true);
		service.setItemStatus(url, CacheItem.State.DOWNLOADED);
		// ONLY_IF_CHANGED is true, and the item change just made must still cause a save.
		send("SAVE_CACHE", new Intent().putExtra(X + "extra.ONLY_IF_CHANGED", true));
		assertEquals("audio_cache.dat", await(X + "AudioCache.broadcast.SAVED").getStringExtra(X + "extra.FILENAME"));

		// A new process: nothing is registered, a new service instance reads the file.
		controller.destroy();
		// The same reset as in setUp, so only the file can supply the item.
		for (String name : new String[] {"audio_cache.dat", "a.dat", "b.dat"}) {
			AudioCacheService.registerCache(name, null);
		}
		service = start();
		send("LOAD_CACHE", new Intent().putExtra(X + "extra.FILENAME", "audio_cache.dat"));
		await(X + "AudioCacheLoader.broadcast.LOADED");
		// The loaded entries show through the service only after switching to the file.
		service.switchFile("audio_cache.dat");
		assertTrue(service.isInCache(url));
		assertEquals(CacheItem.State.DOWNLOADED, service.getItem(url).state);
	}
}
