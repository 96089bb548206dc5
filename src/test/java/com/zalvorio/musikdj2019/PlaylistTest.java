/*
 * Checks the playlist model against each screen's resource arrays: building tracks from them, play
 * order under the repeat and shuffle modes, invalid indexes, the row adapter, the saved playlist
 * file, parcelling, and expanding feed entries into episodes. screenPlaylist builds a screen's
 * list the way the screens do. Feed tests run a local HttpServer whose handler can hold its
 * response on a latch, so a cancel can be sent from another thread while a fetch is in progress.
 * stopServer shuts the server down after each test.
 */
package com.zalvorio.musikdj2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist model: each screen's track data, the play order, the playlist file and feed expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Ten screen numbers; a screen's position plus 3 gives its playlist number, so 487748 uses
	 * playlist_3.
	 */
	private static final String[] SCREENS = {"487748", "487749", "487751", "487767", "487771", "487772",
			"487773", "487775", "487777", "617001"};
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set only by startFeedServer, and stopped by stopServer after each test.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Builds screen X's playlist as the screens do for a playlist that is not expandable. */
	private Playlist screenPlaylist(String x, int n) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		// The name is set before fromResources, and it becomes the playlist's folder.
		builder.name = "Audio" + x + "/playlist_" + n;
		builder = builder.fromResources(context, array(x, "files"), array(x, "titles"), array(x, "descriptions"),
				array(x, "types"));
		// The id is set after the tracks are added, before build.
		builder.id = "com.zalvorio.musikdj2019.Audio" + x;
		return builder.build();
	}

	private int array(String x, String part) {
		// getIdentifier returns 0 when the screen has no array of that name.
		return context.getResources().getIdentifier("Audio" + x + "_track_" + part, "array", context.getPackageName());
	}

	@Test
	public void eachScreensArraysBuildItsTracksInOrderAndItsAssetsOpen() throws IOException {
		int expandable = 0;
		for (int s = 0; s < SCREENS.length; s++) {
			String x = SCREENS[s];
			String[] files = context.getResources().getStringArray(array(x, "files"));
			String[] titles = context.getResources().getStringArray(array(x, "titles"));
			String[] types = context.getResources().getStringArray(array(x, "types"));
			// Each file needs a type; the titles array is not checked here.
			assertEquals(x, files.length, types.length);
			Playlist playlist = screenPlaylist(x, s + 3);
			assertEquals("Audio" + x + "/playlist_" + (s + 3), playlist.folder);
			// A screen's list is expandable when its arrays hold a feed entry; such a screen's
			// built list has one track fewer than its files array.
			boolean feed = Playlist.isExpandable(context, array(x, "types"), array(x, "files"));
			expandable += feed ? 1 : 0;
			// A feed becomes tracks only through an expansion; the others keep their order.
			assertEquals(x, files.length - (feed ? 1 : 0), playlist.size());
			// Every screen's first track is an asset.
			assertTrue(x, playlist.getItem(0).isAsset());
			for (int i = 0; i < playlist.size(); i++) {
				AudioItem item = playlist.getItem(i);
				// With a feed absent from the list, index i still matches files[i], so any feed
				// entry must come after all the listed tracks.
				assertEquals(files[i], item.uri);
				assertEquals(titles[i], item.title);
				if (item.isAsset()) {
					// The asset must exist at folder/uri; a missing one throws IOException and
					// fails the test, and close frees the stream.
					context.getAssets().open(playlist.folder + "/" + item.uri).close();
				}
			}
		}
		// With ten screens, at least two and at most eight are expandable.
		assertTrue(expandable >= 2 && expandable <= SCREENS.length - 2);
		Playlist withStream = screenPlaylist("487749", 4);
		// Track 3 of screen 487749 is a live stream: it counts as a stream and cannot be
		// downloaded.
		assertTrue(withStream.getItem(3).type.isLiveStream());
		assertTrue(withStream.getItem(3).isStream());
		assertFalse(withStream.getItem(3).isDownloadable());
		// Track 2 of screen 487751 can be downloaded.
		assertTrue(screenPlaylist("487751", 5).getItem(2).isDownloadable());
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffleModes() {
		// This screen's list has three tracks, indexes 0 to 2.
		Playlist p = screenPlaylist("487771", 7);
		p.setCurrentIndex(1);
		// A manual next moves from 1 to 2.
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, p.getCurrentIndex());
		// With repeat OFF, a completed last track does not advance: next returns false and the
		// index stays 2.
		assertFalse("repeat OFF ends at the last track", p.next(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		// previous moves from 2 back to 1.
		p.previous();
		assertEquals(1, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays index 1 when it completes, but a manual next still moves on to 2.
		p.next(Playlist.AdvanceReason.TRACK_COMPLETED);
		assertEquals(1, p.getCurrentIndex());
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps a completed last track round to 0, and previous from 0 wraps to the
		// last index, 2.
		p.next(Playlist.AdvanceReason.TRACK_COMPLETED);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());

		// Shuffle: a random play order from the current track through all others; display order stays.
		List<String> display = new ArrayList<>();
		for (int i = 0; i < p.size(); i++) {
			display.add(p.getUri(i));
		}
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.OFF;
		// Shuffles with the current index 2 at the start of the play order.
		p.shuffle();
		Set<Integer> played = new HashSet<>();
		played.add(p.getCurrentIndex());
		// With repeat OFF, next returns false once the shuffled order ends, so the loop visits
		// each track once.
		while (p.next(Playlist.AdvanceReason.MANUAL)) {
			assertTrue("no track twice", played.add(p.getCurrentIndex()));
		}
		assertEquals(3, played.size());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.next(Playlist.AdvanceReason.MANUAL);
		// With ALL_TRACKS, the next step past the end of the shuffled order returns to 2, where
		// the shuffle began.
		assertEquals("the order starts again with the track it began with", 2, p.getCurrentIndex());
		for (int i = 0; i < p.size(); i++) {
			assertEquals(display.get(i), p.getUri(i));
		}
	}

	@Test
	public void anInvalidIndexGivesNoItem() {
		Playlist p = screenPlaylist("487773", 9);
		// size is one past the last index, so setting it leaves no current track, and
		// getCurrentIndex returns -1.
		p.setCurrentIndex(p.size());
		assertEquals(-1, p.getCurrentIndex());
		assertNull(p.getCurrentItem());
		assertFalse(p.isValidIndex(-1));
		assertNull(p.getItem(p.size()));
		assertNull(p.getUri(-1));
		// Both listeners do nothing; only the adapter's item lookup is checked.
		TrackListAdapter adapter = new TrackListAdapter(context, i -> { }, (m, i) -> { }, p, R.layout.audio_list_row);
		assertNull(adapter.getItem(p.size()));
		assertEquals(-1, p.indexOfUri("nothing.ogg"));
		// An empty item matches no track.
		assertEquals(-1, p.indexOf(AudioItem.empty()));
		assertEquals(2, p.indexOfUri(p.getItem(2).uri));
	}

	@Test
	public void rowsShowTitlesATapPlaysAndALongPressOpensTheContextMenu() {
		// setup() takes the activity through create, start and resume, so the list can attach to a
		// live window.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist p = screenPlaylist("487775", 10);
		List<Integer> tapped = new ArrayList<>();
		List<String> menu = new ArrayList<>();
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new TrackListAdapter(activity, tapped::add,
				(m, position) -> menu.add(m.add(6, position, 0, "Track info").getItemId() + ""), p,
				R.layout.audio_list_row_audio487775));
		activity.setContentView(list);
		// Exact measure and layout make the RecyclerView bind its visible rows; before layout it
		// has no children.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// At the top of the list, child 1 is the row for position 1.
		View row = list.getChildAt(1);
		assertEquals(p.getItem(1).title, ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		row.performClick();
		// A tap reports the row's position to the first callback.
		assertEquals(List.of(1), tapped);
		row.performLongClick();
		// A long press built the context menu for row 1, so the recorded id is "1".
		assertEquals(List.of("1"), menu);
	}

	@Test
	public void aSavedPlaylistReadsBackWithItsTimestamp() throws IOException {
		Playlist saved = screenPlaylist("487772", 8);
		Playlist.PlaylistFile writer = new Playlist.PlaylistFile(saved);
		// Saving gives the writer the timestamp that the file records.
		writer.save(context, "Audio487772_playlist.json");

		Playlist.PlaylistFile reader = new Playlist.PlaylistFile();
		// open reads the timestamp before any tracks; the reader stays pending until readPlaylist.
		reader.open(context, "Audio487772_playlist.json");
		assertEquals(writer.timestamp, reader.timestamp);
		assertTrue(reader.isPending());
		Playlist read = reader.readPlaylist(context);
		assertTrue(read.isSameAs(saved));
		assertEquals(saved.folder, read.folder);
		assertEquals(saved.size(), read.size());
		for (int i = 0; i < saved.size(); i++) {
			assertTrue(AudioItem.areSame(saved.getItem(i), read.getItem(i)));
		}
		// Items read back from the file are found by indexOf, just as the saved item would be.
		assertEquals("a reloaded list finds the track", 3, read.indexOf(saved.getItem(3)));
		// A playlist read from a file starts in the Stopped state.
		assertEquals(AudioService.PlaybackState.Stopped, read.playerState);
	}

	@Test
	public void aStaleFileShowsItsAgeBeforeItsTracksAndAMissingOneIsNotFound() throws IOException {
		try (OutputStream out = context.openFileOutput("Audio487749_playlist.json", Context.MODE_PRIVATE)) {
			// The header is whole but the track list breaks off after "uri":, so open succeeds
			// while reading the tracks fails.
			out.write("{\"timestamp\":1000,\"id\":\"x\",\"tracks\":[{\"uri\":".getBytes(StandardCharsets.UTF_8));
		}
		Playlist.PlaylistFile old = new Playlist.PlaylistFile();
		old.open(context, "Audio487749_playlist.json");
		// The timestamp is known before the broken track list is reached.
		assertEquals(1000, old.timestamp);
		try {
			old.readPlaylist(context);
			fail("a broken track list reads");
		} catch (IOException expected) {
			// The IOException also moves the file into its failed state.
			assertTrue(old.hasFailed());
		}

		Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
		cancelled.open(context, "Audio487749_playlist.json");
		// The state is set to CANCELLED directly, as a cancel would leave it before the tracks are
		// read.
		cancelled.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		try {
			cancelled.readPlaylist(context);
			fail("a cancelled read goes on");
		} catch (InterruptedIOException expected) {
			assertTrue(cancelled.isCancelled());
		}

		Playlist.PlaylistFile missing = new Playlist.PlaylistFile();
		try {
			// Nothing in this class writes Audio487751_playlist.json, so open fails and records
			// NOT_FOUND.
			missing.open(context, "Audio487751_playlist.json");
			fail("a missing file opens");
		} catch (FileNotFoundException expected) {
			assertEquals(Playlist.PlaylistFile.LoadState.NOT_FOUND, missing.state);
		}
	}

	private String startFeedServer(CountDownLatch entered, CountDownLatch release) throws IOException {
		// Port 0 lets the system choose a free port, and backlog 0 takes the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Episode 1 gives its URL by enclosure and has a description and a pubDate; episode 2 has
		// only a link.
		String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Podcast</title>"
				+ "<item><title>Episode 1</title><description>First</description><pubDate>Mon, 07 Jan 2019 10:00:00 GMT"
				+ "</pubDate><enclosure url=\"" + base + "/episodes/e1.ogg\" type=\"audio/ogg\"/></item>"
				+ "<item><title>Episode 2</title><link>" + base + "/episodes/e2.ogg</link></item></channel></rss>";
		server.createContext("/feed.xml", exchange -> {
			// Counted before the wait, so a test can tell that a fetch has reached the server.
			entered.countDown();
			try {
				// Waits up to 10 s; a latch already at zero returns at once.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that the catch cleared.
				Thread.currentThread().interrupt();
			}
			byte[] body = feed.getBytes(StandardCharsets.UTF_8);
			// The length is in bytes, taken from the UTF-8 body.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return base;
	}

	private static Playlist.PlaylistBuilder expander() {
		// A builder with an id and folder but no tracks; each feed test adds its own entries.
		return new Playlist.PlaylistBuilder("com.zalvorio.musikdj2019.Audio487748", "Audio487748/playlist_3");
	}

	@Test
	public void aFeedEntryExpandsIntoItsEpisodesAndABrokenFeedFails() throws IOException {
		// The release latch starts at zero, so the feed is served without waiting.
		String base = startFeedServer(new CountDownLatch(1), new CountDownLatch(0));
		// Three entries become four tracks: the intro, the feed's two episodes in place of the
		// feed entry, then the live stream.
		Playlist p = expander().addTracks(
				new String[] {"intro.ogg", base + "/feed.xml", base + "/stream"},
				new String[] {"Intro", "Set 1 Podcast", "Radio"}, new String[] {"", "", ""},
				new String[] {"asset", "feed", "live"}).build();
		assertEquals("Audio487748/playlist_3", p.folder);
		assertEquals(4, p.size());
		assertEquals("intro.ogg", p.getItem(0).uri);
		AudioItem first = p.getItem(1);
		assertEquals(base + "/episodes/e1.ogg", first.uri);
		assertEquals("Episode 1", first.title);
		assertEquals("First", first.description);
		// Each episode takes the feed entry's title as its album.
		assertEquals("Set 1 Podcast", first.album);
		// The year comes from the episode's pubDate.
		assertEquals("2019", first.year);
		assertTrue(first.isDownloadable());
		assertEquals(base + "/episodes/e2.ogg", p.getItem(2).uri);
		assertTrue(p.getItem(3).type.isLiveStream());

		Playlist.PlaylistBuilder broken = expander().addTracks(new String[] {base + "/none.xml"},
				new String[] {""}, new String[] {""}, new String[] {"feed"});
		// A failed feed makes build return null, and isCancelled stays false, so a failure is told
		// apart from a cancel.
		assertNull(broken.build());
		assertFalse(broken.isCancelled());
	}

	@Test
	public void aCancelFromAnotherThreadStopsTheExpansion() throws Exception {
		CountDownLatch entered = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		String base = startFeedServer(entered, release);
		Playlist.PlaylistBuilder builder = expander();
		// A new builder is pending until addTracks starts.
		assertTrue(builder.isPending());
		Thread worker = new Thread(() -> builder.addTracks(new String[] {base + "/feed.xml", "intro.ogg"},
				new String[] {"", ""}, new String[] {"", ""}, new String[] {"feed", "asset"}));
		worker.start();
		// Once entered counts down, the worker is inside the fetch and the server is holding the
		// response.
		assertTrue(entered.await(10, TimeUnit.SECONDS));
		assertTrue(builder.isRunning());
		// Cancels from the test thread while the worker is still blocked in the fetch.
		builder.cancel();
		// Waits up to 5 s while the server still holds the response; release comes afterwards, so
		// a worker still waiting on the fetch would be alive here.
		worker.join(5000);
		release.countDown();
		assertFalse("the fetch is not waited out", worker.isAlive());
		assertTrue(builder.isCancelled());
		assertFalse(builder.isRunning());
		// A cancelled builder builds no playlist.
		assertNull(builder.build());
	}

	@Test
	public void anAudioItemSurvivesAParcel() {
		AudioItem item = screenPlaylist("617001", 12).getItem(0).copy();
		// Artist and year are set so that they must survive the parcel as well.
		item.artist = "MusikDJ";
		item.year = "2019";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// Rewinds to the start so the read sees what was written.
		parcel.setDataPosition(0);
		AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
		// Returns the parcel to the pool once it has been read.
		parcel.recycle();
		assertNotNull(back);
		assertTrue(back.isSameAs(item));
		assertTrue(back.isAsset());
		// A parcelled item is never the same as the empty item.
		assertFalse(AudioItem.areSame(back, AudioItem.empty()));
	}
}
