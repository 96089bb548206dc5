/*
 * An IntentService that loads a playlist from a named file, expands the playlist it holds with
 * tracks taken from string-array resources, and saves a playlist to a file, handling one request
 * at a time on its worker thread. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so other components can query it through readStatus and the is...
 * helpers, and results are reported through local broadcasts. The static loadedPlaylist is the
 * shared state: a successful load or expand replaces it, and expand and save read it, so an expand
 * needs an earlier load or setLoadedPlaylist. Cancel requests are handled in onStartCommand on the
 * main thread, which sets flags that the worker checks after loading or building.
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

public class Audio617001_PlaylistManager extends IntentService {
    // Prefix of the actions and broadcasts handled by this service
    private static final String PREFIX = Audio617001_PlaylistManager.class.getPackage().getName() + ".Audio617001.PlaylistManager.";
    // Intent extras use a shorter prefix than the actions
    private static final String EXTRA_PREFIX = Audio617001_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.";
    /**
     * onHandleIntent matches these action strings with equals; createLoadIntent builds the LOAD
     * request.
     */
    private static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Carries status.name() on NOT_LOADED and ERROR broadcasts, so a receiver can turn it back
     * into a constant with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * The preference key that setStatus writes and readStatus reads; both must use the same key.
     */
    private static final String STATUS_KEY = "STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it lives beyond a single service instance for as long as the process does, and
     * other classes reach it through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the main thread (onStartCommand, onDestroy) changes its state while the
     * worker thread may be using it; it holds the file of the latest load or save.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The builder of the latest expand, kept in a field so a cancel request or onDestroy can reach
     * it while it runs.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last status written to preferences; broadcastError and the NOT_LOADED broadcast
     * read it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request on the main thread; the load and expand branches check it after or
     * before their work.
     */
    private volatile boolean cancelled;

    public Audio617001_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audio617001_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and so is any action not listed below.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty name fails at once with ERROR_LOADING, and the error
                // broadcast then has no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns, so a cancel that
                    // arrives during the read discards the result and sets CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the source for later expand and save
                                // requests; the broadcast carries only its id, so receivers fetch
                                // the object with getLoadedPlaylist.
                                loadedPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        }
                    } else {
                        // Reached when no playlist came back without a cancel; the status extra
                        // holds whatever loadPlaylist left, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourceCollection = Audio617001_PlaylistManager.loadedPlaylist;
                // With nothing loaded the expand fails with ERROR_EXPANDING, and the broadcast has
                // neither a filename nor an id.
                if (sourceCollection == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String sourceCollectionId = sourceCollection.id;
                    // All four arrays are read by these ids, so callers must supply each one; the
                    // 0 default names no resource.
                    final int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // still passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedSourceCollection = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceCollection.id);
                        return;
                    } else if (sourceCollection != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            {
                                // The builder keeps the source's id and name and copies its
                                // description, genre, category and cover art, so the expanded
                                // playlist replaces the source under the same id.
                                expander = new Playlist.PlaylistBuilder(sourceCollection.id, sourceCollection.name);
                                if (expander != null) {
                                    String[] filenames = resources.getStringArray(tracksResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = sourceCollection.description;
                                    expander.genre = sourceCollection.genre;
                                    expander.category = sourceCollection.category;
                                    expander.coverArt = sourceCollection.coverArt;
                                    expandedSourceCollection = expander.addTracks(filenames, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancel that arrives while the builder runs is seen only through the
                    // builder, since the cancelled flag was checked before building began.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceCollectionId);
                    } else {
                        if (expandedSourceCollection != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the source playlist object, not the expanded
                            // one, and hears of it before the broadcast goes out.
                            AudioService.onPlaylistExpanded(sourceCollection);
                            {
                                if (expandedSourceCollection != null) {
                                    Intent sourceCollectionExpandedIntent = new Intent();
                                    sourceCollectionExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    sourceCollectionExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The expanded playlist replaces the shared one, so a later
                                    // save request writes the expanded version.
                                    loadedPlaylist = expandedSourceCollection;
                                    sourceCollectionExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedSourceCollection.id);
                                    broadcastManager.sendBroadcast(sourceCollectionExpandedIntent);
                                }
                            }
                            // The save runs on the same worker thread after the EXPANDED
                            // broadcast, so receivers get that first and then SAVED or ERROR.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedSourceCollection, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourceCollectionId);
                        }
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared right now; savePlaylist rejects a null
                // playlist or an empty name.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * commit writes synchronously, so the new status is in preferences before any broadcast that
     * follows this call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        // The preference file name is PREFIX without its trailing dot; readStatus builds it the
        // same way, and the two must stay in step.
        SharedPreferences sharedPrefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        {
            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(playlistSavedIntent);
        }
    }

    /**
     * Every failure path reports through here, and the status extra is the current field, so
     * callers call setStatus first; filename and id extras are left out when null, and receivers
     * must cope with them missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent serviceErrorIntent = new Intent();
        serviceErrorIntent.setAction(BROADCAST_ERROR);
        serviceErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        serviceErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            serviceErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            serviceErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(serviceErrorIntent);
    }

    /**
     * Returns null when the open is cancelled or fails, when the file is stale, or when opening or
     * reading throws. The time is taken before opening, so time spent opening does not count
     * toward the file's age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus playlistStatus = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // nothing to load
                } else {
                    // A max age of 0 or less turns the check off. With the one-day default of
                    // 86400000 and a timestamp 90000000 ms old, the age exceeds the limit, so the
                    // result is STALE and null; a timestamp in the future gives a negative age and
                    // also counts as stale.
                    long ageMillis = now - playlistFile.timestamp;
                    if (maxAgeMillis > 0L &&
                            (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        // too old: no playlist is returned
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for a cancel.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                // The return sits inside the try, so only the catch paths reach the setStatus
                // below, each with its own status.
                return playlist;
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlistStatus);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Setting SAVING here also covers the save-after-expand path, and onDestroy leaves the
            // file alone while this status holds.
            setStatus(PlaylistStatus.SAVING);
            {
                playlistFile = new Playlist.PlaylistFile(playlist);
                if (playlistFile == null) {
                    return;
                }
                try {
                    // On success the method returns right after the SAVED broadcast; an
                    // IOException falls through to ERROR_SAVING below.
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws for a string that is not a
     * constant name, but putStatus only ever stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio617001_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a file started this way
        // loads whatever its age.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio617001_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the stored status, so they report the last setStatus even after the
        // service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Counts EXPANDING as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before the worker handles any intent, so broadcastManager is set before
        // the first broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file being written is left alone while the status is SAVING; otherwise a file that is
        // pending or running is marked cancelled through its state field, and a running or pending
        // builder is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while the worker is still busy, whereas other actions wait in the queue. stopSelf
            // without an id stops the service, and onDestroy then runs.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still handed to super and queued like any other; the CANCEL branch
        // in onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
