/*
 * Runs the track-info tasks the way the screens do, through a raw TrackInfoTask reference: run
 * executes the task with one parameter, waits up to 20 seconds for its background work, and then
 * idles the main looper so the callback fires. StreamInfoTask reads a status page from a local
 * HttpServer whose reply status and body are set before each fetch. fetch records every listener
 * call in heard and returns the last one. AssetInfoTask and FileInfoTask read tags through
 * Robolectric's shadow metadata retriever, which is loaded in advance with results for each data
 * source.
 */
package com.zalvorio.musikdj2019;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info lookups, driven as the screens drive them: through a raw TrackInfoTask field. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private HttpServer server;
	/**
	 * These are written by the test thread and read by the server's handler thread, so they are
	 * volatile.
	 */
	private volatile int status;
	private volatile String page;
	private volatile String userAgent;
	private final List<Object> heard = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; fetch builds its URL from the port actually
		// bound.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only paths starting with /7.html are served, but the task is given a URL ending in
		// /stream, so it must build the status-page path itself.
		this.server.createContext("/7.html", exchange -> {
			// Kept so a test can check which User-Agent the task sends.
			this.userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			byte[] body = this.page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(this.status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		this.server.start();
	}

	@After
	public void stopServer() {
		this.server.stop(0);
	}

	/**
	 * TrackInfoTask is used raw because its type parameters differ between the subclasses driven
	 * here.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void run(TrackInfoTask task, Object param) throws Exception {
		task.execute(param);
		// get only waits for the background step; the listener runs from a message on the main
		// looper, which the idle call below delivers.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(getMainLooper()).idle();
	}

	private DownloadResult fetch(int status, String page) throws Exception {
		this.status = status;
		this.page = page;
		this.heard.clear();
		run(new StreamInfoTask(new StreamInfoTask.DownloadListener() {
			@Override
			public void onDownloaded(DownloadResult result) {
				// A result delivered off the main looper is stored as a string, so the
				// DownloadResult cast in fetch fails and the test fails with it.
				heard.add(Looper.myLooper() == getMainLooper() ? result : "off the main thread");
			}

			@Override
			public void onError(String html, int errorCode) {
				heard.add(errorCode + ":" + html);
			}
		}), "http://127.0.0.1:" + this.server.getAddress().getPort() + "/stream");
		// Failures call onError first and onDownloaded after, so the last call is the
		// DownloadResult even when the fetch fails.
		return (DownloadResult) this.heard.get(this.heard.size() - 1);
	}

	@Test
	public void statusLineGivesStateListenersBitrateAndSongWithItsCommas() throws Exception {
		// The fields are read in order as current 3, online 1, peak 7, max 100, unique 2 and
		// bitrate 128; everything after the sixth comma, commas included, becomes the title, and
		// the HTML around the list is removed.
		DownloadResult on = fetch(200, "<html><head></head><body>3,1,7,100,2,128,Artist, A - Song, B</body></html>");
		assertTrue(this.userAgent.startsWith("Mozilla/"));
		assertEquals(1, this.heard.size());
		assertEquals(1, on.online);
		assertEquals(3, on.currentListeners);
		assertEquals(7, on.peakListeners);
		assertEquals(100, on.maxListeners);
		assertEquals(2, on.uniqueListeners);
		assertEquals(128, on.bitrate);
		assertEquals("Artist, A - Song, B", on.getStreamTitle());
		assertEquals(0, on.getErrorCode());

		// Nothing follows the sixth comma except a newline, so the title comes out empty.
		DownloadResult off = fetch(200, "0,0,4,50,0,64,\n");
		assertEquals(0, off.online);
		assertEquals(4, off.peakListeners);
		assertEquals("", off.getStreamTitle());
	}

	@Test
	public void failuresCarryTheirCodeAndThePageAndStillEndTheFetch() throws Exception {
		String notStatus = "<html><body>Welcome to the station</body></html>";
		// A 200 page without the comma list gives -1, and a 404 gives -3; in both cases the page
		// body reaches onError.
		assertEquals(-1, fetch(200, notStatus).getErrorCode());
		assertEquals(Collections.singletonList("-1:" + notStatus), this.heard.subList(0, 1));

		assertEquals(-3, fetch(404, "Not Found").getErrorCode());
		assertEquals("-3:Not Found", this.heard.get(0));

		// The port is found free and released, and the new server is created on it but never
		// started, so the fetch gets no connection and a third kind of negative code.
		int freePort;
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		this.server.stop(0);
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", freePort), 0);
		DownloadResult none = fetch(200, "");
		assertTrue(none.getErrorCode() < 0 && none.getErrorCode() != -1 && none.getErrorCode() != -3);
		// Even a failed connection must produce its own result object, not the shared empty()
		// instance.
		assertFalse(none == DownloadResult.empty());
	}

	@Test
	public void tagReadersDeliverTagsOrNullOnTheMainThread() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		// The 64 bytes are zeros because the shadow retriever answers from the registered
		// metadata, not from the file's contents.
		Files.write(file.toPath(), new byte[64]);
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
		// The key is the asset's file descriptor with offset 0 and length 64, so it only matches
		// if AssetInfoTask passes the descriptor with those bounds.
		DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		// A URL is keyed together with an empty header map, so only a lookup made that way finds
		// the "Host" artist.
		String url = "http://127.0.0.1:8750/episodes/one.mp3";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, Collections.emptyMap()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// Reading this path throws, and "/sdcard/untagged.mp3" has nothing registered; both must
		// be delivered as null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IllegalArgumentException());
		List<TrackInfo> infos = new ArrayList<>();
		// The assertion runs inside the callback, so every delivery is checked for the main
		// thread.
		InfoCallback callback = info -> {
			assertTrue(Looper.myLooper() == getMainLooper());
			infos.add(info);
		};

		run(new AssetInfoTask(callback), asset);
		run(new FileInfoTask(callback), url);
		run(new FileInfoTask(callback), file.getPath());
		run(new FileInfoTask(callback), "/sdcard/broken.mp3");
		run(new FileInfoTask(callback), "/sdcard/untagged.mp3");

		assertEquals(5, infos.size());
		TrackInfo tags = infos.get(0);
		assertEquals("Tune Band Record 2019", tags.title + " " + tags.artist + " " + tags.album + " " + tags.year);
		// The asset descriptor must be closed once AssetInfoTask has finished.
		assertFalse(asset.getParcelFileDescriptor().getFileDescriptor().valid());
		assertEquals("Host", infos.get(1).artist);
		// Only the artist was registered for the URL, so every other tag stays null.
		assertNull(infos.get(1).title);
		assertEquals("1999", infos.get(2).year);
		assertNull(infos.get(3));
		assertNull(infos.get(4));
	}
}
