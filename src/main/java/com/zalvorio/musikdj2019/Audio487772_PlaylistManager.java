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
 * Handles load, expand and save requests one at a time on the IntentService worker thread. CANCEL
 * skips the queue through onStartCommand. Each status change is also written to shared
 * preferences, so other classes can read it through readStatus without binding to the service.
 */
public class Audio487772_PlaylistManager extends IntentService {

    /**
     * The last loaded or expanded playlist. May be null.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Set in onCreate, which runs before any intent is handled. Every broadcast helper depends on
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    /** The current status of the PlaylistManager Service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Playlist loader or saver. */
    private volatile Playlist.PlaylistFile playlistLoader;
    /** Playlist expander. */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /** True when cancel request received. */
    private volatile boolean cancelled;

    /** Intent that PlaylistManager service uses to load a playlist file. */
    private static final String ACTION_LOAD_PLAYLIST =
            getActionPrefix() + "action.LOAD";
    /** Intent that PlaylistManager service uses to expand an already loaded playlist file. */
    private static final String ACTION_EXPAND_PLAYLIST =
            getActionPrefix() + "action.EXPAND";
    /** Intent that PlaylistManager service uses to save a loaded playlist to the given file. */
    private static final String ACTION_SAVE_PLAYLIST =
            getActionPrefix() + "action.SAVE";
    /** Intent that PlaylistManager service uses to cancel the current operation. */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /** Extra holding the name of the playlist file. */
    static final String EXTRA_FILENAME =
            "com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME";
    /** The EXTRA_MAX_AGE_MILLISECS value that disables the age check. */
    private static final long FORCE_NEW_DOWNLOAD = 0L;

    /**
     * A long value. Zero or less turns off the age check in loadPlaylist. When the extra is
     * missing, onHandleIntent uses one day instead.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.zalvorio.musikdj2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * All four resource id extras default to 0 when missing. Resources.getStringArray(0) throws,
     * so an expand intent must supply every one of them.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.zalvorio.musikdj2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.zalvorio.musikdj2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.zalvorio.musikdj2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zalvorio.musikdj2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.zalvorio.musikdj2019.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The id of the playlist that was loaded, expanded or had an error.
     */
    static final String EXTRA_PLAYLIST_ID =
            "com.zalvorio.musikdj2019.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name() of the status at the moment of the broadcast.
     */
    static final String EXTRA_STATUS =
            "com.zalvorio.musikdj2019.PlaylistManager.extra.STATUS";

    /** Name of the preferences file that holds the status. */
    private static final String PREFS_NAME =
            "com.zalvorio.musikdj2019.Audio487772.PlaylistManager";

    /**
     * Used to store status so that it can be shared between the PlaylistManager and other classes
     * through preferences where we can make sure that we don't issue conflicting intents.
     */
    private static final String PREFS_STATUS = "STATUS";


    /**
     * Broadcast action prefix.
     */
    public static String getActionPrefix() {
        // The action and broadcast names are built from this prefix when the class is initialised.
        // Changing it renames all of them together.
        return "com.zalvorio.musikdj2019.Audio487772.PlaylistManager.";
    }
    
    /** Intent that PlaylistManager broadcasts when a playlist is loaded. */
    static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /** Intent that PlaylistManager broadcasts when a playlist is not loaded. */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** Intent that PlaylistManager broadcasts when a playlist is expanded. */
    static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** Intent that PlaylistManager broadcasts when a playlist is saved. */
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /** Intent that PlaylistManager broadcasts when a playlist has an error. */
    static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * IntentService needs a public no-argument constructor. The name is given to its worker
     * thread.
     */
    public Audio487772_PlaylistManager() {
        super("Audio487772_PlaylistManager");
    }

    /**
     * Create a LOAD intent which the PlaylistManager can respond to.
     * @param context The context in which the intent will be issued.
     * @param filename The name of the file containing the playlist to be loaded.
     * @return The LOAD intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = null;

        loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio487772_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // Always 0, so intents from this method skip the age check. The one-day default only
        // applies to intents built without this extra.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, FORCE_NEW_DOWNLOAD);

        return loadIntent;
    }

    /**
     * Loaded the given playlist with the given name.
     * @param filename Name of playlist to load.
     * @param maxAgeMilliSecs Max age in milliseconds. If the file is older than this, nothing is
     *                        loaded and the status becomes STALE. Zero or less disables the check.
     * @return The loaded playlist. May be null if there are errors.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;

        // Kept in a field so that onStartCommand and onDestroy can mark it cancelled while open or
        // read is still running.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before open, so the time spent opening the file does not add to its age.
                long currentTimeMilliSecs = System.currentTimeMillis();

                playlistLoader.open(this, filename);
                // If the loader was cancelled or failed, this returns null and leaves the status
                // as the caller set it (LOADING).
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // For example, now 1,000,000 and timestamp 400,000 give an age of 600,000 ms.
                    // That is under the one-day limit of 86,400,000, so the playlist loads.
                    long fileAge = currentTimeMilliSecs - playlistLoader.timestamp;

                    // A negative age (a timestamp in the future) also counts as stale, but only
                    // while the check is on.
                    if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                        // Too old: report it as stale and return nothing.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of IOException, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Read the current PlaylistManager status from preferences.
     * @param contextWrapper
     *   Context to use to open preferences
     * @return
     *   The current status, or unknown if not in preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME,
                        MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // valueOf throws if the stored name matches no constant, so renaming a PlaylistStatus
            // constant breaks values already saved.
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Indicates whether the playlist is busy with an expand operation.
     * @param contextWrapper
     *   Context to use to open preferences
     * @return
     *   true if playlist manager is expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the playlist is busy with a load or expand operation.
     * @param contextWrapper Context to use to open preferences.
     * @return true if the playlist is loading or expanding or false otherwise.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        // This returns true during EXPANDING as well as LOADING.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Indicates whether the playlist is busy with a save or expand operation.
     * @param contextWrapper Context to use to open preferences.
     * @return true if the playlist is saving or expanding or false otherwise.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        // LOADING does not count as busy here, only SAVING and EXPANDING.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the loaded playlist.
     * @param playlist The playlist. May be null.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Static, so the playlist outlives this service instance as long as the process lives.
        // Expand and save both read it.
        loadedPlaylist = playlist;
    }

    /**
     * @return The last loaded or expanded playlist. May be null.
     * Use readStatus to get current status.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Save the given playlist to the given filename.
     *
     * @param playlist The playlist to save.
     * @param filename The name of the file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or a null playlist, gives ERROR_SAVING and an error broadcast,
        // and nothing is written.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Only sent after save returns without throwing.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Internal method for setting the current status. This is used because it internally
     * persists the status to the preferences file. This caching enables the state to be
     * independent of the context.
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read
        // this.status.
        this.status = status;
        persistStatus(PREFS_STATUS, status);
    }

    /**
     * Creates a broadcast intent for  a saved playlist.
     * @param filename
     *   The name of the file containing the playlist that has been saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();

        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Saves the current status to preferences for later extraction from a different context.
     * @param key
     *   The key to use in preferences
     * @param status
     *   The status to save.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so readStatus in any context sees the new value as
                // soon as setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts the last status as an error.
     * @param playlistId
     *  The id of the playlist that had the error. May be null if error doesn't involve an
     *  existing playlist.
     * @param filename
     *  The filename of the playlist that had the error. May be null.
     */
    private void broadcastError(String filename, String playlistId) {
        // EXTRA_STATUS takes the current status field, so callers must call setStatus before
        // calling this.
        Intent playlistNotLoadedIntent = new Intent();

        playlistNotLoadedIntent.setAction(BROADCAST_ERROR);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistNotLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
    }

    /**
     * Called when the Service is starting up.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before onHandleIntent sends any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the PlayListManager Service is ending.
     */
    @Override
    public void onDestroy() {
        // don't cancel save
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called when an intent is sent to the PlaylistManager
     * with startService. Specifically, the intent should
     * have one of the following action fields:
     *
     * <ul>
     * <li>ACTION_LOAD_PLAYLIST, a LOAD_PLAYLIST intent.
     * <li>ACTION_EXPAND_PLAYLIST, an EXPAND_PLAYLIST intent.
     * <li>ACTION_SAVE_PLAYLIST,  a SAVE_PLAYLIST intent.
     * <li>ACTION_CANCEL, a CANCEL intent.
     * </ul>
     * @param workIntent The intent to be processed.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            String action = workIntent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Persisted before the filename is checked, so isLoading reports true straight
                // away.
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs =
                        workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L); // one day

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even when a playlist was read.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();

                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated before the broadcast, so receivers that
                            // call getLoadedPlaylist get this playlist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // EXTRA_STATUS gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader failed without an exception.
                        Intent notLoadedIntent = new Intent();

                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A missing or empty filename goes here without trying to load anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expanding works on the static loaded playlist, so a load must have succeeded
                // first.
                Playlist playlist = loadedPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then turns it down with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag is checked only once here. A cancel that arrives during the build
                    // is caught through playlistExpander.isCancelled() below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Kept in a field so that CANCEL and onDestroy can reach it while the
                            // build is running.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the loaded playlist's metadata. Its
                                // tracks come only from the resource arrays.
                                playlistExpander.description = playlist.description;
                                playlistExpander.source = playlist.source;
                                playlistExpander.category = playlist.category;
                                playlistExpander.artworkUrl = playlist.artworkUrl;

                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();

                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so later expand and save calls use it.
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            // This runs after the EXPANDED broadcast. The final status is then
                            // SAVED or ERROR_SAVING, not EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                Playlist playlist = loadedPlaylist;

                setStatus(PlaylistStatus.SAVING);
                // This saves the static loaded playlist. If it is null, the result is
                // ERROR_SAVING.
                savePlaylist(playlist, workIntent.getStringExtra(EXTRA_FILENAME));
           } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand
            }
        }
    }

    /**
     * Handles CANCEL intents as soon as they arrive, before they reach the work queue.
     * @param workIntent The intent which is submitting for work
     * @param flags Passed to superclass
     * @param startId Passed to superclass
     * @return The suggested action to the caller to aid with Service recreation.
     */
    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // works through the queue. This is how CANCEL reaches an operation that is already
        // running.
        if (workIntent != null) {
            String action = workIntent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Stays true for the rest of this service instance's life.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() without a start id stops the service even with intents still queued.
                // onDestroy then cancels whatever is running.
                stopSelf();
            }
        }

        // CANCEL is still handed to the superclass and queued. onHandleIntent then ignores it.
        return super.onStartCommand(workIntent, flags, startId);
    }
}
