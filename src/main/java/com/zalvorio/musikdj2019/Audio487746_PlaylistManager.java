/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts that carry the filename, the playlist id or
 * the status. A load reads a file through Playlist.PlaylistFile and, if it is recent enough, makes
 * it the static current playlist. An expand rebuilds that current playlist with tracks from four
 * string-array resources and can then save it, and a save writes the current playlist to a file.
 * Each step records its PlaylistStatus in the instance field and in private SharedPreferences, so
 * other components can poll progress through readStatus and the is* helpers. Cancel requests are
 * caught in onStartCommand on the main thread, where they can flag the loader or builder of a
 * request still running on the worker.
 */
package com.zalvorio.musikdj2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio487746_PlaylistManager extends IntentService {
	/**
	 * Also serves as the SharedPreferences file name for the stored status; getPrefix returns it
	 * with a trailing dot.
	 */
	private static final String prefix = "com.zalvorio.musikdj2019.Audio487746.PlaylistManager";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String extraPrefix = "com.zalvorio.musikdj2019.PlaylistManager";
	public static final String ACTION_LOAD = prefix + ".action.LOAD";
	public static final String ACTION_EXPAND = prefix + ".action.EXPAND";
	public static final String ACTION_SAVE = prefix + ".action.SAVE";
	public static final String ACTION_CANCEL = prefix + ".action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = prefix + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = prefix + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = prefix + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = prefix + ".broadcast.ERROR";

	public static final String EXTRA_FILENAME = extraPrefix + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = extraPrefix + ".extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = extraPrefix + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = extraPrefix + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = extraPrefix + ".extra.STATUS";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so a playlist loaded by one request stays available to later expand and save
	 * requests and to other classes through getCurrentPlaylist, even across service instances in
	 * the same process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are written on the worker thread and read or changed from the main-thread
	 * callbacks onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request in onStartCommand; checked after a load finishes and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio487746_PlaylistManager() {
		super("Audio487746_PlaylistManager");
	}

	/**
	 * Builds an explicit load intent, which the caller still has to start; the zero max age makes
	 * loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent downloadIntent = new Intent(ACTION_LOAD, null, context, Audio487746_PlaylistManager.class);
		downloadIntent.putExtra(EXTRA_FILENAME, filename);
		downloadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);// 0 disables the age check
		return downloadIntent;
	}

	/**
	 * Opens the file, subtracts its timestamp from the current time and reads the playlist only if
	 * the age passes; e.g. a 86,400,000 ms limit against a file written 90,000,000 ms ago gives
	 * STALE and null. Also returns null on NOT_FOUND or an I/O error, and when the loader reports
	 * cancelled or failed, in which case the status is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader == null) return null;
		try {
			// The time is taken before open, so the time spent opening is not counted in the age.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// A zero or negative limit turns the check off; a negative age, meaning a
				// timestamp in the future, is treated as stale.
				if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent stores the playlist as
					// current and sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A missing playlist or an empty or null name is reported as ERROR_SAVING, and the
		// broadcast carries whatever filename was given.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The save writer goes into the same loader field, so onDestroy and a cancel request reach
		// it; onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns the status last stored by any instance of the service, or UNKNOWN if none was
	 * stored; valueOf throws IllegalArgumentException if the stored text matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences prefs;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		prefs = contextWrapper.getSharedPreferences(prefix, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getPrefix() {
		return prefix + ".";
	}

	/**
	 * Keeps the field and the stored copy in step; broadcastError reads the field, so the status
	 * must be set before an error is broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(prefix, MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, value.name());
		// commit writes synchronously, so a readStatus on this thread right afterwards sees the
		// new value.
		editor.commit();
	}

	private void broadcastSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		// Uses the broadcastManager set in onCreate.
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status name, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as busy in all three checks, because an expansion can end in a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		// The builder is cancelled whatever the status is, including during an expansion that is
		// followed by a save.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit defaults to 86,400,000 ms; createLoadIntent always
				// passes 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);// default 24 hours
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel takes priority over a result: a playlist that was read anyway is
				// dropped and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || ((expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on success, so a failed load keeps
						// the previous one.
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
				} else {
					// The status carried here is STALE, NOT_FOUND or ERROR_LOADING, or still
					// LOADING when the loader failed without an exception.
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field; the qualified name further down is what
				// writes the static.
				Playlist currentPlaylist = Audio487746_PlaylistManager.getCurrentPlaylist();
				String currentPlaylistId = currentPlaylist != null ? currentPlaylist.id : null;
				if (currentPlaylist != null) {
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					// All four ids have to be supplied: 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it, which is not
					// caught here.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the save off; a null filename still passes this
					// check and is then rejected by savePlaylist as ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder takes the current playlist's id and name, copies its
								// author, artwork, genre and language, then adds tracks from four
								// parallel arrays.
								expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
								if (expander != null) {
									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);

									expander.author = currentPlaylist.author;
									expander.artwork = currentPlaylist.artwork;
									expander.genre = currentPlaylist.genre;
									expander.language = currentPlaylist.language;

									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion; the
						// static field is replaced with the built playlist just after this call.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio487746_PlaylistManager.currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						// When saving, the saved or error broadcast follows the expanded
						// broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					return;
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist is current when this request reaches the worker.
				savePlaylist(Audio487746_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can flag a loader or builder
		// that the worker is using right now; the cancel intent is still passed on, and
		// onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
