/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and may reject
 * it for age. EXPAND builds a full playlist from four string-array resources, using the current
 * playlist's id and metadata. SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in private shared preferences, so the static status helpers work from other
 * components without a service instance, and results go out as local broadcasts. The static
 * currentPlaylist hands data between steps, and CANCEL is caught on the main thread in
 * onStartCommand, where it flags the running file reader or builder.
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
 * Loads, expands and saves a playlist in the background.
 * The current status is kept in shared preferences, and results are sent as local broadcasts.
 */
public class Audio487751_PlaylistManager extends IntentService {
	/**
	 * Actions handled by onHandleIntent, except CANCEL, which onStartCommand acts on before the
	 * intent is queued.
	 */
	static final String ACTION_LOAD = "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcast actions sent for each outcome; receivers read the results from the EXTRA_
	 * keys below.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.broadcast.ERROR";

	/**
	 * These extras use a different prefix from the actions and broadcasts, so getKeyPrefix does
	 * not cover them.
	 */
	static final String EXTRA_FILENAME = "com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.zalvorio.musikdj2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.zalvorio.musikdj2019.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.zalvorio.musikdj2019.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.zalvorio.musikdj2019.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.zalvorio.musikdj2019.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalvorio.musikdj2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalvorio.musikdj2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalvorio.musikdj2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * getStatus reads this shared-preferences file, and putStatusPref writes to it.
	 */
	static final String PREFS_NAME = "com.zalvorio.musikdj2019.Audio487751.PlaylistManager";
	static final String PREF_STATUS_KEY = "STATUS";

	/**
	 * This is volatile because onHandleIntent writes it on the worker thread while onDestroy reads
	 * it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These hold the reader and builder for the current job so that onStartCommand and onDestroy
	 * can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * Once CANCEL sets this, the flag is not cleared anywhere here, so later LOAD and EXPAND jobs
	 * on this instance report a cancelled status.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * This is static, so it outlives service instances; setCurrentPlaylist,
	 * broadcastPlaylistLoaded and broadcastPlaylistExpanded replace it.
	 */
	private static Playlist currentPlaylist;

	public Audio487751_PlaylistManager() {
		super("Audio487751_PlaylistManager");
	}



	static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio487751_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		// The load handler defaults to ONE_DAY_MILLIS when this extra is absent, so it must be set
		// explicitly to disable the age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //zero: never discard because of age
		return intent;
	}

	/**
	 * Returns null on a stale, missing, unreadable, cancelled or failed file. For a cancelled or
	 * failed open, the status stays LOADING for the caller to handle.
	 */
	private Playlist loadPlaylist(String filePath, long expirationMillis) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				long currentTime = System.currentTimeMillis();
				playlistFile.open(this, filePath);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Worked example: with a one-day limit of 86,400,000 ms and a file 90,000,000
					// ms old, the file is STALE and nothing is read. A negative age, meaning a
					// timestamp in the future, is also treated as stale.
					long fileAgeMillis = currentTime - playlistFile.timestamp;

					//A file older than expirationMillis may have stale data, so it is discarded.
					//An expiration of zero or less means no maximum age.
					if ((expirationMillis > 0) &&
							((fileAgeMillis < 0) || (fileAgeMillis > expirationMillis))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// AudioService is told before the status broadcast, which onHandleIntent
						// sends only after this method returns.
						result = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/** Get the status of this service from its preferences. */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when the key has never been written. Enum.valueOf throws if the stored
		// name matches no constant.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS_KEY)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/** Gets the prefix of this service's actions and broadcasts. */
	public static String getKeyPrefix() {
		return "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.";
	}


	/**
	 * Sets the Playlist used by the next EXPAND or SAVE operation.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Needs a non-null playlist and a non-empty file name; otherwise it goes straight to
	 * ERROR_SAVING and an error broadcast that carries the status.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		boolean error = false;
		if ((pl != null) && (fileName != null) && !"".equals(fileName)) {
			// SAVING is set here, so onDestroy will not cancel the file while it is being written.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(pl);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
			}
		}
		else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null); //broadcasts status
		}
	}

	/** Sets the field this.status and saves it in the preferences. */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatusPref(PREF_STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}


	private void putStatusPref(String key, PlaylistStatus val) {
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, val.name());
				// commit writes synchronously, so a getStatus call from another component right
				// after sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filePath, String xmlPlaylistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failure kinds apart by this status name, because every error uses the
		// same broadcast action.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null) {
			intent.putExtra(EXTRA_FILENAME, filePath);
		}
		if (xmlPlaylistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, xmlPlaylistID);
		}
		broadcastManager.sendBroadcast(intent);
	}



	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status rather than the field, so any component can poll them.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}



	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A reader is left alone during SAVING so that a save in progress finishes; a builder is
		// cancelled in any state.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (playlistBuilder != null &&
				(playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	static final long 	ONE_DAY_MILLIS = 24L * 60L * 60L * 1000L;

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, files older than one day are treated as stale.
				long expirationMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLIS);

				if (filePath == null || "".equals(filePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
				else {
					Playlist newPlaylist = loadPlaylist(filePath, expirationMillis);

					// A cancel request seen here takes priority over any playlist that was
					// returned, and it is reported as CANCELLED_LOADING.
					if (cancelled ||
							((playlistFile != null) && playlistFile.isCancelled()) ||
							((playlistBuilder != null) && playlistBuilder.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null); //broadcasts status
					}
					else {
						if (newPlaylist != null) {
							broadcastPlaylistLoaded(newPlaylist, filePath);
						}
						else {
							
							// This covers STALE, NOT_FOUND and ERROR_LOADING, and also LOADING
							// when the file failed without being cancelled; the status extra says
							// which.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
							broadcastManager.sendBroadcast(broadcastIntent);
							
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static is copied once, so a concurrent setCurrentPlaylist does not change
				// which playlist is expanded.
				Playlist pl = currentPlaylist;
				String xmlPlaylistID = null;
				Playlist playlist = null;
				if (pl != null) {
					xmlPlaylistID = pl.id;
					int filesResID = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titleResID = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionResID = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResID = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filePath = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name still passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filePath)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id); //broadcasts status
						return;
					}
					else {												
						if (pl != null) {
								Resources res = getResources();
								if (res != null) {

									String[] paths = null;
									String[] titles = null;
									String[] descriptions = null;
									String[] trackTypes = null;
									playlistBuilder = new Playlist.PlaylistBuilder(pl.id, pl.name);
									if (playlistBuilder != null) {
										paths = res.getStringArray(filesResID);
										titles = res.getStringArray(titleResID);
										descriptions = res.getStringArray(descriptionResID);
										trackTypes = res.getStringArray(typesResID);
										playlistBuilder.title = pl.title;
										playlistBuilder.description = pl.description;
										playlistBuilder.subtitle = pl.subtitle;
										playlistBuilder.imageUrl = pl.imageUrl;
										// The new playlist keeps the source's id, name, title,
										// description, subtitle and image URL, with tracks built
										// from the four parallel resource arrays.
										playlist = playlistBuilder.addTracks(paths, titles, descriptions, trackTypes).build();
									}
								}
						}
					}
					// The builder may be cancelled from the main thread during addTracks or build.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, xmlPlaylistID); //broadcasts status
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(pl);
							// This also makes the expanded playlist the currentPlaylist, so the
							// optional save below writes the same object.
							broadcastPlaylistExpanded(playlist);
							if (saveAfterExpanding) {
								savePlaylist(playlist, filePath);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, xmlPlaylistID); //broadcasts status							
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); //broadcasts status										
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input, or ERROR_SAVING otherwise.
				setStatus(PlaylistStatus.SAVING);
				String filePath = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filePath);
			} else if (ACTION_CANCEL.equals(action)) {
				//handled in onStartCommand()
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filePath) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// This is assigned before sending, so receivers that call getCurrentPlaylist get the
			// loaded playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filePath);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist result) {
		if (result != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = result;
			intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
			broadcastManager.sendBroadcast(intent);
		}
	}


	/**
	 * Runs on the main thread while a job may be running on the worker. Setting the flags here
	 * lets CANCEL reach a job already in progress instead of waiting behind it in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
