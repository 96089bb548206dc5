/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a playlist file, rejects it if it is
 * older than a maximum age, and stores the result in the static currentPlaylist. An expand builds
 * a new playlist from that one plus tracks taken from four string-array resources, replaces
 * currentPlaylist with it, and can then save it. A save writes currentPlaylist to a file.
 * setStatus records every stage both in a field and in private SharedPreferences, so static
 * helpers such as readStatus and isExpanding can query progress from any ContextWrapper. Cancel
 * requests are handled in onStartCommand ahead of the queue: they flag the loader or builder in
 * flight, so the worker reports CANCELLED_LOADING or CANCELLED_EXPANDING instead of a result.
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

public class Audio487773_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing clears it, so once it is set every later load or expand in this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file object for the current load or save, so onStartCommand and onDestroy can mark
     * it CANCELLED from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Holds the builder for the current expansion, shared with the main thread for the same
     * cancellation reason.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last value written by setStatus; the error and not-loaded broadcasts
     * read it for STATUS_EXTRA, and onDestroy reads it so that it leaves a save in progress alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance: a successful load sets it, an expand reads it
     * as the base and replaces it, and a save writes it out.
     */
    private static Playlist currentPlaylist;

    private static final String PREFS_ID = "com.zalvorio.musikdj2019.Audio487773" + ".PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_PREFIX = "com.zalvorio.musikdj2019" + ".Audio487773" + ".PlaylistManager";
    // extras use a prefix without the "Audio487773" part
    private static final String EXTRA_PREFIX = "com.zalvorio.musikdj2019" + ".PlaylistManager";
    protected static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    protected static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    protected static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + ".broadcast" + ".PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + ".broadcast" + ".PLAYLIST_SAVED";
    protected static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + ".broadcast" + ".PLAYLIST_EXPANDED";
    protected static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + ".broadcast" + ".PLAYLIST_NOT_LOADED";
    protected static final String ERROR_ACTION = ACTION_PREFIX + ".broadcast" + ".ERROR";
    protected static final String FILENAME_EXTRA = EXTRA_PREFIX + ".extra.FILENAME";
    protected static final String STATUS_EXTRA = EXTRA_PREFIX + ".extra.STATUS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + ".extra" + ".SAVE_AFTER_EXPANDING";
    protected static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    protected static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + ".extra" + ".TITLES_RES_ID";
    protected static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + ".extra" + ".DESCRIPTIONS_RES_ID";
    protected static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    protected static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + ".extra" + ".TRACK_TYPES_RES_ID";
    protected static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + ".extra" + ".MAX_AGE_MILLISECS";

    public Audio487773_PlaylistManager() {
        super("Audio487773_PlaylistManager");
    }

    static Intent createLoadIntent(
            final Context context, final String filenameKey) {
        // return a Load type of intent for the given file, with no age check
        final Intent result = new Intent(ACTION_LOAD, null,
                context, Audio487773_PlaylistManager.class);

        result.putExtra(FILENAME_EXTRA, filenameKey);
        // Passing 0 rather than leaving the extra out matters: onHandleIntent defaults a missing
        // value to one day, while loadPlaylist treats any value of 0 or less as no limit.
        result.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

        return result;
    }

    /**
     * Returns a playlist only when the file opens, is neither cancelled nor failed, and is young
     * enough; every other path returns null.
     */
    private Playlist loadPlaylist(
            final String filenameKey, final long maxAgeMilliseconds) {
        Playlist result = null;
        // Stored in the field before opening, so a cancel that arrives mid-load can reach it.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening the file does not count
                // toward the age.
                final long currentTimeMilliseconds = System.currentTimeMillis();
                loader.open(this, filenameKey);

                // A cancelled or failed loader sets no status here, so status stays LOADING and
                // onHandleIntent handles cancellation afterwards.
                if (!loader.isCancelled()
                        && !loader.hasFailed()) {
                    // Example: with the default limit of 86400000, a file stamped 3600000 ms ago
                    // is read, one stamped 90000000 ms ago is STALE, and a future timestamp gives
                    // a negative age, which is STALE unless the limit is 0 or less.
                    final long ageMilliseconds = currentTimeMilliseconds - loader.timestamp;

                    if ((maxAgeMilliseconds <= 0) ||
                            ((ageMilliseconds >= 0) && (ageMilliseconds <= maxAgeMilliseconds))) {
                        result = loader.readPlaylist(this);

                        // FRESH is set only after readPlaylist returns, so an IOException while
                        // reading ends in ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                        // notify the Audio service
                        AudioService.onPlaylistLoaded(result);
                    }
                    else setStatus(PlaylistStatus.STALE);
                }
            }
            catch (final FileNotFoundException e) {
                // This catch must come before the IOException one: FileNotFoundException is its
                // subclass, and Java rejects the reverse order as unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Falls back to UNKNOWN when nothing is stored; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_ID, MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * The trailing dot makes this a prefix of every action and broadcast name above; the extras,
     * built on EXTRA_PREFIX, do not share it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filenameKey) {
        // A null playlist, or a null or empty key, goes straight to ERROR_SAVING and an error
        // broadcast without passing through SAVING.
        if ((playlist != null) && (filenameKey != null) && !"".equals(filenameKey)) {
            setStatus(PlaylistStatus.SAVING);
            // Using the loader field lets onDestroy see this object, and its check that status is
            // not SAVING keeps it from marking a running save cancelled.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filenameKey);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filenameKey);
                return;
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameKey, null);
    }

    /**
     * The field and the stored copy change together; commit() blocks until the value is written,
     * which the worker thread can afford.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(final String filenameKey) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, filenameKey);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(
            final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_ID, MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS_EXTRA is read from the status field, so callers must call setStatus first; the
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(
            final String filenameKey, final String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());

        if (filenameKey != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, filenameKey);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than a service field, so they need only a
     * ContextWrapper.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent, which runs only after onCreate, sends every
        // broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any ongoing loading and/or expanding
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // defensive check
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding reports true for the whole request.
            setStatus(PlaylistStatus.LOADING);

            final String filenameKey = intent.getStringExtra(FILENAME_EXTRA);
            // default maximum age is one day
            final long maxAgeMilliseconds = intent.getLongExtra(
                    MAX_AGE_MILLISECS_EXTRA, 86400000L);

            if ((filenameKey != null) && !"".equals(filenameKey)) {
                final Playlist playlist = loadPlaylist(filenameKey, maxAgeMilliseconds);

                // Cancellation is checked after the load and wins over a returned playlist, so a
                // load that finished as the cancel arrived still reports CANCELLED_LOADING.
                if (cancelled ||
                        (((loader != null) && loader.isCancelled()) ||
                                ((expander != null) && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filenameKey, null);
                }
                else if (playlist != null) {
                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist already see the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(FILENAME_EXTRA, filenameKey);
                    broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                    // when the loader failed without throwing.
                    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                    broadcastIntent.putExtra(FILENAME_EXTRA, filenameKey);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filenameKey, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // get a reference to the current playlist
            final Playlist basePlaylist = currentPlaylist;
            final Playlist expandedPlaylist;

            if (basePlaylist != null) {
                final String basePlaylistId = basePlaylist.id;
                // These ids default to 0, so all four must be supplied: getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                final int descriptionsResId = intent.getIntExtra(
                        DESCRIPTIONS_RES_ID_EXTRA, 0);
                final int trackTypesResId = intent.getIntExtra(
                        TRACK_TYPES_RES_ID_EXTRA, 0);
                final String savedFilenameKey = intent.getStringExtra(FILENAME_EXTRA);
                // A null filename passes the empty check, so with the flag set savePlaylist
                // receives null and reports ERROR_SAVING; an empty filename turns saving off.
                final boolean saveAfterExpanding =
                        !"".equals(savedFilenameKey) &&
                                intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    expandedPlaylist = null;
                }
                else if (basePlaylist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(
                                basePlaylist.id, basePlaylist.name);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(
                                    descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(
                                    trackTypesResId);
                            final Playlist.PlaylistBuilder builder = expander;

                            // The builder takes its id and name from the constructor and copies
                            // these four fields from the base before appending the resource
                            // tracks.
                            builder.artwork = basePlaylist.artwork;
                            builder.showText = basePlaylist.showText;
                            builder.showUrl = basePlaylist.showUrl;
                            builder.host = basePlaylist.host;
                            expandedPlaylist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                        else expandedPlaylist = null;
                    }
                    else expandedPlaylist = null;
                }
                else expandedPlaylist = null;

                if (cancelled || ((expander != null) && expander.isCancelled())) {
                    // If cancellation was seen before building, its status and broadcast were
                    // already sent above; this check keeps them from being sent twice.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // notify the Audio service
                    AudioService.onPlaylistExpanded(basePlaylist);

                    // let everyone else know we finished expanding a playlist
                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // As with a load, currentPlaylist is replaced before the broadcast goes out.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    if (saveAfterExpanding) {
                        // Runs only after the expanded broadcast and moves status on to SAVING,
                        // then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, savedFilenameKey);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            }
            else {
                // With no base playlist there is nothing to expand, so the error broadcast carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // SAVING is set even when the filename is invalid; savePlaylist then overwrites it
            // with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags, final int startId) {
        // a cancel request stops any running load or expansion
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // IntentService hands intents to its worker one at a time, so a cancel would otherwise
            // wait behind the current work; acting here on the main thread reaches the running
            // loader or builder at once.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() ends the service, which leads to onDestroy; the intent is still passed to
            // super.onStartCommand below, which queues it for the worker like any other.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
