/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist from four string-array
 * resources and may save it, and SAVE writes the current playlist to a file. CANCEL is caught in
 * onStartCommand on the main thread, which sets a flag and cancels the active loader or expander
 * for the worker to see. Each status change goes through setStatus, which also persists it for the
 * static query helpers. Results go out as local broadcasts, and loaded or expanded playlists land
 * in the static currentPlaylist.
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
 * An {@link IntentService} subclass for loading or expanding a playlist
 * resource in a background thread and then notifying any listeners of same via
 * the {@link android.content.Intent} broadcasting mechanism.
 *
 */
public class Audio487771_PlaylistManager extends IntentService {
    /**
     * Actions, broadcast actions and the preferences file name start with ActionPrefix, while
     * extras start with ExtraPrefix, which lacks the Audio487771 segment; LOAD, for example, is
     * ActionPrefix followed by PlaylistManager.action.LOAD.
     */
    private static final String ActionPrefix = "com.zalvorio.musikdj2019.Audio487771.";
    private static final String ExtraPrefix = "com.zalvorio.musikdj2019.";
    private static final String ACTION_LOAD = ActionPrefix + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = ActionPrefix + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = ActionPrefix + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = ActionPrefix + "PlaylistManager.action.CANCEL";
    /**
     * Used as ExtraPrefix + "PlaylistManager." + this, giving
     * "com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", the same key EXPAND reads as a
     * literal.
     */
    private static final String EXTRA_FILENAME = "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_STATUS_KEY = "STATUS";
    private static final String PREFERENCES_NAME = ActionPrefix + "PlaylistManager";
    /**
     * Default LOAD age limit when the extra is absent: 24 × 60 × 60 × 1000 = 86,400,000 ms, one
     * day; createLoadIntent always puts 0 instead.
     */
    private static final long MILLISECONDS_IN_DAY = 86400000L;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * the worker thread writes it and other components read it through the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, cancel it while the
     * worker thread uses it; the same field holds the reader during LOAD and the writer during a
     * save.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by CANCEL and cleared nowhere in this class, so once set it marks every later LOAD
     * or EXPAND handled by this instance as cancelled.
     */
    private volatile boolean cancelRequested;

    /**
     * Reads the status persisted by saveStatus, returning UNKNOWN when there are no preferences or
     * no STATUS entry; valueOf throws IllegalArgumentException for a string that is not an enum
     * name, and this works because saveStatus writes name().
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(PLAYLIST_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public Audio487771_PlaylistManager() {

        super("Audio487771_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which loadPlaylist treats as no limit, so a playlist file of any age is
     * read.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio487771_PlaylistManager.class);
        intent.putExtra(ExtraPrefix + "PlaylistManager." + EXTRA_FILENAME, filename);
        intent.putExtra(ExtraPrefix + "PlaylistManager." + EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {

        currentPlaylist = playlist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {

        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading too; like the other queries this reads the persisted status, so
     * it reflects the last setStatus even from an earlier service instance.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ActionPrefix + "PlaylistManager.";
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A running or pending loader is marked CANCELLED unless the status is SAVING, so a save
        // that is in progress is not flagged; a live expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(ExtraPrefix + "PlaylistManager." + EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(ExtraPrefix + "PlaylistManager." + EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_IN_DAY);
                Playlist playlist;

                // Null and empty names both end as ERROR_LOADING; the ERROR broadcast carries the
                // filename extra only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    getPlaylistNotFoundError(filename);

                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Cancellation is checked after loading and outranks a loaded playlist. Otherwise
                // a playlist goes out as PLAYLIST_LOADED, and null goes out as PLAYLIST_NOT_LOADED
                // carrying whatever status loadPlaylist left, such as STALE or NOT_FOUND, or still
                // LOADING when open left the loader failed.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                } else if (playlist != null) {

                    sendLoadedBroadcast(filename, playlist);
                } else {

                    sendNotLoadedBroadcast(filename);
                }


            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Local copy so a setCurrentPlaylist call from another thread during the expansion
                // does not change which playlist is used.
                final Playlist playlist = currentPlaylist;

                if (playlist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                final String originalId = playlist.id;
                Playlist expandedPlaylist = null;

                String[] fileList = null, descriptionList = null,
                        titleList = null, trackTypeList = null;
                final int fileArrayId = intent.getIntExtra(
                        "com.zalvorio.musikdj2019.PlaylistManager.extra.FILES_RES_ID", 0),
                        titleArrayId = intent.getIntExtra(
                                "com.zalvorio.musikdj2019.PlaylistManager.extra.TITLES_RES_ID", 0),
                        descriptionsArrayID = intent.getIntExtra(
                                "com.zalvorio.musikdj2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                        trackTypesArrayID = intent.getIntExtra(
                                "com.zalvorio.musikdj2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                        "com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME");
                // An empty filename disables saving; a null one with the flag set passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        "com.zalvorio.musikdj2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                final Resources resources;

                // A cancel that arrived before expansion starts ends it here with
                // CANCELLED_EXPANDING and the original id.
                if (cancelRequested) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, originalId);

                    return;
                } else if (playlist != null && (resources = getResources()) != null) {

                    // The builder keeps the source id and name and takes the source's options,
                    // flags, extras and metadata references, then adds the tracks from the four
                    // arrays.
                    expander = new Playlist.PlaylistBuilder(originalId, playlist.name);

                    if (expander != null) {

                        fileList = resources.getStringArray(fileArrayId);
                        titleList = resources.getStringArray(titleArrayId);
                        descriptionList = resources.getStringArray(descriptionsArrayID);
                        trackTypeList = resources.getStringArray(trackTypesArrayID);
                        expander.options = playlist.options;
                        expander.flags = playlist.flags;
                        expander.extras = playlist.extras;
                        expander.metadata = playlist.metadata;

                        expandedPlaylist = expander.addTracks(fileList, titleList,
                                descriptionList, trackTypeList).build();
                    }
                }

                // An expander.cancel() from onStartCommand or onDestroy during the build outranks
                // a built result.
                if (expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, originalId);
                } else if (expandedPlaylist != null) {

                    // Steps run in this order: EXPANDED is set, AudioService is told about the
                    // source playlist, the broadcast replaces currentPlaylist with the expanded
                    // one, and only then may a save move the status on to SAVING and SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null)
                        broadcastPlaylistExpanded(expandedPlaylist);

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, originalId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // SAVE writes whatever currentPlaylist holds now; a null playlist or a null or
                // empty filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(ExtraPrefix + "PlaylistManager." + EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startID) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelRequested = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop; onDestroy repeats the cancellation of any live loader
                // or expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startID);
    }

    /**
     * Reports a missing filename as ERROR_LOADING, not NOT_FOUND, which loadPlaylist uses for a
     * file that does not exist.
     */
    private void getPlaylistNotFoundError(final String filename) {

        setStatus(PlaylistStatus.ERROR_LOADING);

        broadcastError(filename, null);
    }

    /**
     * The status extra tells receivers which step failed, such as CANCELLED_LOADING,
     * ERROR_EXPANDING or ERROR_SAVING; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ActionPrefix
                + "PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(ExtraPrefix
                + "PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            broadcastIntent.putExtra(ExtraPrefix
                    + "PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            broadcastIntent.putExtra(ExtraPrefix
                    + "PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously, so the new value is already visible to readStatus when
     * setStatus returns.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {

        final SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Replaces loader with a PlaylistFile wrapping the playlist. Success needs a non-null
     * playlist, a non-empty filename and a save that throws no IOException; any other outcome sets
     * ERROR_SAVING and broadcasts an error with the filename.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {

        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because EXPAND reaches this method without passing through the SAVE
            // branch.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                    success = true;
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ActionPrefix
                + "PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(ExtraPrefix
                + "PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ActionPrefix
                + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver of PLAYLIST_EXPANDED that calls getCurrentPlaylist
        // gets the expanded playlist.
        currentPlaylist = playlist;

        broadcastIntent.putExtra(ExtraPrefix
                        + "PlaylistManager.extra.PLAYLIST_ID",
                playlist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(final PlaylistStatus currentStatus) {

        status = currentStatus;

        saveStatus(PLAYLIST_STATUS_KEY, status);
    }

    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMilliseconds) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            PlaylistStatus nextStatus = null;
            try {
                // The clock is read before open, so time spent opening is not counted in the age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Example: a one-day limit and a timestamp two hours old give 7,200,000 ≤
                    // 86,400,000, so the file is read and FRESH; a timestamp in the future gives a
                    // negative age and STALE unless the limit is 0 or less.
                    final long playlistAge = now - loader.timestamp;
                    if (maxAgeMilliseconds <= 0
                            || (playlistAge >= 0 && playlistAge <= maxAgeMilliseconds)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (final FileNotFoundException fnf) {
                // FileNotFoundException subclasses IOException, so it is caught first to map to
                // NOT_FOUND rather than ERROR_LOADING.
                nextStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                nextStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Status changes here only after an exception; otherwise the status set in the try
            // block, or LOADING if open left the loader cancelled or failed, remains.
            if (nextStatus != null) {

                setStatus(nextStatus);
            }
        }

        return playlist;
    }

    private void sendLoadedBroadcast(final String filename, final Playlist playlist) {

        if (playlist != null) {

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // Stored as current before sending, so receivers can fetch it by getCurrentPlaylist; a
            // null playlist sends nothing.
            setCurrentPlaylist(playlist);

            broadcastIntent.putExtra(ExtraPrefix + "PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra(ExtraPrefix + "PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void sendNotLoadedBroadcast(final String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(ExtraPrefix + "PlaylistManager.extra.STATUS", status.name());

        broadcastIntent.putExtra(ExtraPrefix + "PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
