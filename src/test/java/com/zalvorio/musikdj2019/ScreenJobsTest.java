/*
 * Runs every test once for each of ten player screens, opening the screen from the home screen's
 * list as a user would. setUp sets a fixed track length, makes sure the station server listens on
 * the port the track data names, and binds AudioService and AudioCacheService so the app's
 * bindService calls get those instances. Services the app starts run only when runStarted hands
 * them their intents, and until repeats that together with draining the main looper until its
 * condition holds or 20 s pass. Helpers find rows, menus, dialogs and shared text, and tearDown
 * destroys every screen and service still open.
 */
package com.zalvorio.musikdj2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.tools.ToolProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Every job a player screen offers, from the home screen's list on: AudioService and
 * AudioCacheService bound as Android binds them, every service the app starts run in one instance
 * per class, the station stand-in serving the track data's live stream and feed.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
	private static final String P = "com.zalvorio.musikdj2019.";
	/**
	 * The live stream and episode URLs point at the station server that startStation makes sure is
	 * listening.
	 */
	private static final String STREAM = "http://localhost:8750/stream";
	private static final String EPISODE = "http://localhost:8750/episodes/episode1.ogg";
	private static final int DURATION = 180000; // every track: 3:00

	/**
	 * One line per screen: its name, then what differs by design: the info dialog's view
	 * that shows a file track's tag (artist_text where the tags are shown, 0 where the stream
	 * formatter shows the track's own title and no tag);
	 * whether a track without tags (assets here: the shadow reads none) keeps its own title there,
	 * or shows track_has_no_title (617001).
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{"Audio487748", R.id.artist_text, true},
				{"Audio487749", R.id.artist_text, true},
				{"Audio487751", 0, true},
				{"Audio487767", R.id.artist_text, true},
				{"Audio487771", R.id.artist_text, true},
				{"Audio487772", 0, true},
				{"Audio487773", R.id.artist_text, true},
				{"Audio487775", 0, true},
				{"Audio487777", 0, true},
				{"Audio617001", R.id.artist_text, false},
		});
	}

	/**
	 * The screen's name prefixes its activity, its resources, its manager's actions and its files.
	 */
	private final String name;
	private final int fileTagView;
	private final boolean untaggedKeepsTitle;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds one controller per service class, keyed by class name, both bound and started, so a
	 * class is created once and all are destroyed in tearDown.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * The intents used for binding; runStarted skips a start that matches one of them.
	 */
	private final List<Intent> binds = new ArrayList<>();
	/**
	 * Grows with each command handed to a started service, so every start gets a new id.
	 */
	private int startId;
	private AudioService audio;
	private AudioCacheService cache;
	/**
	 * Every screen that is still open; close takes its own screen out, so tearDown does not
	 * destroy it twice.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();
	/**
	 * The screen opened last, which the helpers act on.
	 */
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity screen;

	public ScreenJobsTest(String name, int fileTagView, boolean untaggedKeepsTitle) {
		this.name = name;
		this.fileTagView = fileTagView;
		this.untaggedKeepsTitle = untaggedKeepsTitle;
	}

	@Before
	public void setUp() throws Exception {
		// Every data source reports 180000 ms and prepares with no delay, so the player reaches
		// its prepared state at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		startStation();
		// AudioService is bound with its START action intent.
		audio = bind(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
		cache = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
		// Registers the shared cache file, with null as its second argument.
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	/** LocalBroadcastManager outlives a test: what is left registered would answer the next test's broadcasts. */
	@After
	public void tearDown() {
		for (ActivityController<?> screen : opened) {
			// Takes each screen through pause, stop and destroy, as leaving it would.
			screen.pause().stop().destroy();
		}
		for (ServiceController<? extends Service> service : running.values()) {
			service.destroy();
		}
	}

	/** The station stand-in on the port the track data names, run in this process. */
	private static void startStation() throws Exception {
		// A successful connection means a server already listens on this port, from an earlier run
		// in this JVM, so there is nothing to start.
		try (Socket serving = new Socket("127.0.0.1", 8750)) {
			return;
		} catch (IOException free) {
			// The port is free: the station source is compiled into a temporary folder, and run
			// returns 0 on success.
			File classes = Files.createTempDirectory("station").toFile();
			assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "stubs/Station.java"));
			try {
				// Loads Station through its own class loader and builds it with the port and its
				// data folder under stubs.
				new URLClassLoader(new URL[] {classes.toURI().toURL()}).loadClass("Station")
						.getConstructor(int.class, File.class).newInstance(8750, new File("stubs/station"));
			} catch (InvocationTargetException e) {
				// Another run may bind the port between the check and this call, so a
				// BindException from the constructor is accepted.
				assertTrue("port 8750 taken since", e.getCause() instanceof BindException);
			}
		}
	}

	private <T extends Service> T bind(Class<T> type, Intent intent) {
		// create() runs onCreate only, with no onStartCommand, as a bind does.
		ServiceController<T> service = Robolectric.buildService(type, intent).create();
		running.put(type.getName(), service);
		binds.add(intent);
		// Makes the application's bindService for this intent return this service's binder, so
		// screens that bind reach the same instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
		return service.get();
	}

	/** Hands each service that the app started its intent, as Android would. */
	@SuppressWarnings("unchecked")
	private void runStarted() throws Exception {
		// Drains the queue of services started through the application until it is empty.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// filterEquals compares action, data, type, class and categories but not extras, so
			// any start that matches a bind intent is skipped.
			if (binds.stream().noneMatch(intent::filterEquals)) {
				String type = intent.getComponent().getClassName();
				// The first start of a class creates its service; later starts reuse it, as
				// Android keeps one instance of a started service.
				if (!running.containsKey(type)) {
					running.put(type, Robolectric.buildService((Class<? extends Service>) Class.forName(type)).create());
				}
				// Flags 0 and the next startId; the controller passes this intent to
				// onStartCommand.
				running.get(type).withIntent(intent).startCommand(0, ++startId);
			}
		}
	}

	private void until(BooleanSupplier done) throws Exception {
		// Polls every 5 ms for up to 20 s; each round hands out pending starts and drains the main
		// looper, since both can move the work on.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			runStarted();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void idle(long millis) {
		// idleFor moves the looper clock ahead and runs each message due in that time; idle(0)
		// runs only those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Taps a screen in the home screen's list and starts that screen with the intent it sends. */
	@SuppressWarnings("unchecked")
	private void open(String name, String extra, int value) throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.list);
		int position = 0;
		// Finds the screen's row by its activity title; a missing title ends in an exception once
		// the list runs out.
		while (!list.getItemAtPosition(position).equals(app.getString(res("string", name + "_activity_title")))) {
			position++;
		}
		// A null view is enough for the list's item click listener, which gets the position and
		// id.
		list.performItemClick(null, position, position);
		Intent intent = shadowOf(home).getNextStartedActivity();
		if (extra != null) {
			// The extra is added to the captured intent before the screen is built, as if the home
			// screen had sent it.
			intent.putExtra(extra, value);
		}
		// setup() takes the screen through create, start and resume with that intent.
		controller = Robolectric.buildActivity((Class<? extends AndromoActivity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		opened.add(controller);
		screen = controller.get();
	}

	/** Opens this screen and waits until its list shows and its manager (if it has work) is done with it. */
	private void openWithTracks() throws Exception {
		open(name, null, 0);
		until(() -> adapter() != null && adapter().getItemCount() > 0
				&& "SAVED".equals(app.getSharedPreferences(P + name + ".PlaylistManager", 0).getString("STATUS", "SAVED")));
	}

	private void close() {
		opened.remove(controller);
		// Removed from opened first, so tearDown does not destroy this screen again.
		controller.pause().stop().destroy();
	}

	private int res(String type, String resName) {
		return app.getResources().getIdentifier(resName, type, app.getPackageName());
	}

	private TrackListAdapter adapter() {
		return (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	private AudioItem item(int position) {
		// The adapter returns the item at that position, and the cast gives the track.
		return (AudioItem) adapter().getItem(position);
	}

	private int find(Predicate<AudioItem> kind) {
		for (int i = 0; i < adapter().getItemCount(); i++) {
			if (kind.test(item(i))) {
				return i;
			}
		}
		// No track of that kind fails the test.
		throw new AssertionError("no such track");
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Scrolls to the row, then runs up to ten frames of 16 ms until it is laid out; a row
		// still missing after that throws.
		list.scrollToPosition(position);
		for (int frame = 0; frame < 10 && list.findViewHolderForAdapterPosition(position) == null; frame++) {
			idle(16);
		}
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private Menu menu() {
		// Idling first runs any pending menu rebuild, so the toolbar menu is current.
		idle(0);
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private void choose(int id) {
		Menu menu = menu();
		// Menu.findItem also searches submenus, so the item is found even when it sits inside one.
		MenuItem item = menu.findItem(id);
		for (int i = 0; i < menu.size(); i++) {
			// The action must run from the menu that holds the item directly, so this finds the
			// submenu that contains this same item.
			if (menu.getItem(i).hasSubMenu() && menu.getItem(i).getSubMenu().findItem(id) == item) {
				menu = menu.getItem(i).getSubMenu();
			}
		}
		menu.performIdentifierAction(id, 0);
		idle(0);
	}

	/** The long-press menu of a row, as the window builds it; choosing from it is select(). */
	private MenuItem contextItem(int position, int title) {
		// Builds the context menu from the row's own listener, as the window does on a long press.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(app.getString(title))) {
				return menu.getItem(i);
			}
		}
		// Null when the row's menu has no item with that title.
		return null;
	}

	private void select(MenuItem item) {
		// Goes through the activity's window callback with the context-menu feature, as a choice
		// from the shown menu would.
		screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
		idle(0);
	}

	private void tap(int position) throws Exception {
		row(position).performClick();
		// The tap counts as done only once AudioService reports it is playing.
		until(audio::isPlaying);
	}

	private Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing counts, so a dismissed one gives null.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private TextView infoView(int id) throws Exception {
		// Waits until the dialog's content exists before any of its views is read.
		until(() -> shownDialog() != null && shownDialog().findViewById(R.id.title_text) != null);
		return (TextView) shownDialog().findViewById(id);
	}

	private String sharedText() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		// Sharing must start an ACTION_SEND activity; the text is checked by the caller.
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** A list of this screen that holds a live stream and a file of the station, as left by an earlier run. */
	private void givenStationList() throws Exception {
		// A live stream and a downloadable episode with no descriptions, so this list has two
		// tracks.
		Playlist list = new Playlist.PlaylistBuilder(P + name, name + "/station").addTracks(new String[] {STREAM, EPISODE},
				new String[] {"MusikDJ Radio", "Guest mix 1"}, new String[0], new String[] {"live", "download"}).build();
		// Saved under the name the screen's manager loads from, and also set on AudioService as
		// its playlist.
		new Playlist.PlaylistFile(list).save(app, name + "_playlist.json");
		audio.setPlaylist(list);
	}

	/** Sets (null: clears) the status in the manager's file, named by its action prefix with or without the trailing dot. */
	private void managerStatus(String status) {
		for (String file : new String[] {P + name + ".PlaylistManager", P + name + ".PlaylistManager."}) {
			// commit writes at once, so the screen reads the new status when it opens.
			app.getSharedPreferences(file, 0).edit().putString("STATUS", status).commit();
		}
	}

	@Test
	public void opensWithItsTitleAndTracks() throws Exception {
		openWithTracks();
		assertEquals(app.getString(res("string", name + "_activity_title")), screen.getSupportActionBar().getTitle());
		String[] titles = app.getResources().getStringArray(res("array", name + "_track_titles"));
		String[] types = app.getResources().getStringArray(res("array", name + "_track_types"));
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter().getItemCount(); i++) {
			// The helper treats each row view as a TextView and reads its text.
			rows.add(((TextView) row(i)).getText().toString());
		}
		for (int i = 0; i < titles.length; i++) {
			// A title is missing from the rows exactly when its type is feed, since a feed shows
			// as its episodes and not as its own row.
			assertEquals(types[i].equals("feed"), !rows.contains(titles[i]));
		}
		// Episodes can add rows, so there may be more rows than titles.
		assertTrue(rows.size() >= titles.length);
		// Nothing has played yet, so the now-playing title shows no_track.
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void theScreensCacheFileMergesIntoTheSharedOneOnceTheCacheIsBound() throws Exception {
		File own = app.getFileStreamPath(name + "_cache.dat");
		// One tab-separated entry: DOWNLOADED, true, 0 and the episode URL.
		Files.write(own.toPath(), ("DOWNLOADED\ttrue\t0\t" + EPISODE + "\n").getBytes());
		openWithTracks();
		// The screen's file is deleted once its entries have been merged into the shared cache.
		until(() -> !own.exists());
		assertTrue(cache.isInCache(EPISODE));
	}

	@Test
	public void tapPlaysWithNowPlayingTextTotalTimeAndAMovingSeekBar() throws Exception {
		openWithTracks();
		tap(1);
		assertEquals(item(1).title, text(R.id.track_title));
		// The duration set in setUp, 180000 ms, shows as 3:00.
		assertEquals("3:00", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		// Three seconds of looper time; the bar has moved at least two of them, and the current
		// time shows 0:03.
		idle(3000);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled() && seekBar.getProgress() >= 2000);
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
		openWithTracks();
		tap(0);
		screen.findViewById(R.id.pause).performClick();
		// Waits until AudioService reports the pause.
		until(audio::isPaused);
		List<Boolean> visible = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			idle(500);
			visible.add(shown(R.id.time_current));
		}
		// While paused, the current time hides and shows in turn every 500 ms.
		assertEquals(Arrays.asList(false, true, false, true), visible);
		assertTrue(shown(R.id.play));

		// Playback must go on from this position, not from the start of the track.
		int pausedAt = audio.getCurrentPosition();
		screen.findViewById(R.id.play).performClick();
		until(audio::isPlaying);
		idle(1000);
		assertTrue(shown(R.id.time_current) && shown(R.id.pause));
		assertTrue(audio.getCurrentPosition() > pausedAt);
		// Resuming keeps the same track, index 0.
		assertEquals(0, audio.getPlaylist().getCurrentIndex());
	}

	@Test
	public void stopFromTheMenu() throws Exception {
		openWithTracks();
		tap(0);
		choose(R.id.stop);
		// Stopping resets the current time to 0:00 and shows play again.
		until(audio::isStopped);
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
	}

	@Test
	public void nextAndPrevious() throws Exception {
		openWithTracks();
		tap(0);
		screen.findViewById(R.id.next).performClick();
		until(() -> audio.isPlaying() && text(R.id.track_title).equals(item(1).title));
		screen.findViewById(R.id.prev).performClick();
		until(() -> audio.isPlaying() && text(R.id.track_title).equals(item(0).title));
	}

	@Test
	public void seekMovesPlaybackAndTime() throws Exception {
		openWithTracks();
		tap(0);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly as a user drag to 60000 ms, which shows as 1:00.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		idle(0);
		assertTrue(audio.getCurrentPosition() >= 60000);
		assertEquals("1:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptForTheOtherScreens() throws Exception {
		openWithTracks();
		String[] toasts = new String[5];
		// Two shuffle taps toggle on and then off; three repeat taps step through one track, all
		// tracks and off, each with its own toast.
		int[] ids = {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat};
		for (int i = 0; i < ids.length; i++) {
			screen.findViewById(ids[i]).performClick();
			toasts[i] = ShadowToast.getTextOfLatestToast();
		}
		int[] said = {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off, R.string.repeating_current_song,
				R.string.repeating_all_songs, R.string.repeat_is_off};
		for (int i = 0; i < said.length; i++) {
			assertEquals(app.getString(said[i]), toasts[i]);
		}
		// Both settings are turned on from the menu before the next screen opens.
		choose(R.id.shuffle_mode_on);
		choose(R.id.repeat_mode_all);

		List<Object[]> all = screens();
		int me = 0;
		while (!all.get(me)[0].equals(name)) {
			me++;
		}
		// Opens the next screen in the parameter list, wrapping from the last to the first, and
		// reads its menu.
		open((String) all.get((me + 1) % all.size())[0], null, 0);
		Menu otherMenu = menu();
		assertTrue(otherMenu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(otherMenu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void shareFromTheMenuAndFromARowsContextMenu() throws Exception {
		openWithTracks();
		tap(0);
		choose(R.id.share);
		assertEquals(app.getString(R.string.listening_to, item(0).title), sharedText());
		// The second share comes from row 1's context menu, so it names item 1.
		select(contextItem(1, R.string.audio_context_menu_share));
		assertEquals(app.getString(R.string.listening_to, item(1).title), sharedText());
	}

	@Test
	public void refreshShowsTheSpinnerUntilAnExpandablePlaylistIsExpandedAndIsAbsentOtherwise() throws Exception {
		openWithTracks();
		MenuItem refresh = menu().findItem(R.id.refresh);
		boolean expandable = Playlist.isExpandable(app, res("array", name + "_track_types"), res("array", name + "_track_files"));
		// The refresh item exists only on a screen whose list is expandable.
		assertEquals(expandable, refresh != null);
		if (expandable) {
			choose(R.id.refresh);
			// The expanded action view is the spinner; it stays until the expansion ends.
			assertTrue(refresh.isActionViewExpanded());
			until(() -> !refresh.isActionViewExpanded());
			assertTrue(adapter().getItemCount() > 0);
		}
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() throws Exception {
		openWithTracks();
		choose(R.id.goto_current_track);
		// Nothing is playing, so there is no current track to go to.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoForAnAssetTrack() throws Exception {
		openWithTracks();
		int asset = find(AudioItem::isAsset);
		select(contextItem(asset, R.string.audio_context_menu_track_info));
		// For an untagged asset, screen 617001 shows track_has_no_title; every other screen keeps
		// the track's own title.
		assertEquals(untaggedKeepsTitle ? item(asset).title : app.getString(R.string.track_has_no_title),
				infoView(R.id.title_text).getText().toString());
		assertEquals(item(asset).description, infoView(R.id.description_text).getText().toString());
		// An asset is not a stream, so no station status is shown.
		assertNotEquals(View.VISIBLE, infoView(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoForAFileOrUrlTrack() throws Exception {
		givenStationList();
		for (int tag : new int[] {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST}) {
			// Gives the episode's data source a title and an artist tag, both "Tagged".
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE, Collections.emptyMap()), tag, "Tagged");
		}
		openWithTracks();
		// The episode's row comes from the saved station list.
		int file = find(item -> item.uri.equals(EPISODE));
		select(contextItem(file, R.string.audio_context_menu_track_info));
		// A screen with no tag view shows the track's own title and keeps the artist view hidden.
		if (fileTagView == 0) {
			assertEquals(item(file).title, infoView(R.id.title_text).getText().toString());
			assertNotEquals(View.VISIBLE, infoView(R.id.artist_text).getVisibility());
		} else {
			assertEquals("Tagged", infoView(fileTagView).getText().toString());
		}
	}

	@Test
	public void trackInfoForALiveStreamShowsTheStationsStatus() throws Exception {
		givenStationList();
		openWithTracks();
		select(contextItem(find(item -> item.type.isLiveStream()), R.string.audio_context_menu_track_info));
		// A live stream's info shows the station's online status, which the station server
		// provides.
		assertTrue(infoView(R.id.shoutcast_text).getText().toString().startsWith(app.getString(R.string.metadata_status_online)));
		assertTrue(infoView(R.id.title_text).getText().toString().startsWith("MusikDJ Radio"));
	}

	@Test
	public void ringtoneNotificationAndAlarmSoundThroughThePermissionPrompts() throws Exception {
		// Ringtone files need external storage to be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric lets every app write settings; Android asks until the user allows it.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
		openWithTracks();
		int asset = find(AudioItem::isAsset);
		select(contextItem(asset, R.string.audio_context_menu_ringtone));
		AlertDialog ask = (AlertDialog) shownDialog();
		// Confirming the prompt opens the system's write-settings screen for a result.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		shadowOf(app).grantPermissions("android.permission.WRITE_SETTINGS");
		// Returns the settings screen's result as OK (-1) after the permission has been granted.
		shadowOf(screen).receiveResult(settings, -1, null);
		String[] storage = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		// The storage permission is asked for only after write-settings is allowed.
		assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", storage[0]);
		shadowOf(app).grantPermissions(storage);
		// Grant result 0 means granted, so the screen goes on with the ringtone it was setting.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage, new int[] {0});
		select(contextItem(asset, R.string.audio_context_menu_notification_sound));
		// Both later sounds run with both permissions already held, so no prompt comes up.
		select(contextItem(asset, R.string.audio_context_menu_alarm_sound));
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		// All three default sounds must end up set.
		until(() -> Arrays.stream(types).allMatch(type -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null));
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
		// AutoPlayTrack 1 makes the screen start playing its second track by itself.
		open(name, "AutoPlayTrack", 1);
		until(() -> audio.isPlaying());
		assertEquals(item(1).uri, audio.getCurrentItem().uri);
		assertEquals(item(1).title, text(R.id.track_title));
	}

	@Test
	@Config(qualifiers = "w320dp-h320dp")
	public void recreatingKeepsTheListPositionAndAnOpenInfoDialog() throws Exception {
		openWithTracks();
		int last = adapter().getItemCount() - 1;
		row(last);
		LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
		int first = rows.findFirstCompletelyVisibleItemPosition();
		assertTrue(first > 0);
		select(contextItem(last, R.string.audio_context_menu_track_info));
		String title = infoView(R.id.title_text).getText().toString();

		// recreate builds a new activity instance, so screen must be fetched again.
		controller.recreate();
		screen = controller.get();
		until(() -> adapter() != null && adapter().getItemCount() > 0);
		// Android shows a managed dialog again after recreation (Activity.restoreManagedDialogs);
		// Robolectric's shadow keeps no managed dialogs, so the test takes that step.
		screen.showDialog(2);
		LinearLayoutManager restored = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
		// The list returns to the same scroll position after recreation.
		assertEquals(first, restored.findFirstCompletelyVisibleItemPosition());
		// The dialog shown again has the same title as before recreation.
		assertEquals(title, infoView(R.id.title_text).getText().toString());
	}

	@Test
	public void upReturnsToTheHomeScreen() throws Exception {
		openWithTracks();
		// The action bar shows the up arrow.
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Up opens the home screen and finishes this screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void nextWithNoPlaylistAndInfoOnATrackNoLongerListedAreHarmless() throws Exception {
		// With the manager's status LOADING the screen opens without a playlist, and next only
		// shows error_no_playlist.
		managerStatus("LOADING");
		open(name, null, 0);
		idle(0);
		screen.findViewById(R.id.next).performClick();
		assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
		close();

		// Clearing the status lets the next open wait for the tracks as usual.
		managerStatus(null);
		openWithTracks();
		// Taken from the last row of the full list before that list gets shorter.
		MenuItem info = contextItem(adapter().getItemCount() - 1, R.string.audio_context_menu_track_info);
		givenStationList();
		// The load that AudioService asks the manager for before an autoplay brings the shorter list.
		app.startService(new Intent(P + name + ".PlaylistManager.action.LOAD").setClassName(app, P + name + "_PlaylistManager")
				.putExtra(P + "PlaylistManager.extra.FILENAME", name + "_playlist.json"));
		// The two-track station list replaces the longer one.
		until(() -> adapter().getItemCount() == 2);
		select(info);
		// Info on a position that is no longer listed shows no dialog and does not close the
		// screen.
		assertNull(shownDialog());
		assertFalse(screen.isFinishing());
	}
}
