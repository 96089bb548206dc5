/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports outcomes by local broadcast. A load reads a playlist file,
 * optionally rejecting it as stale, and stores the result in a static slot that expand and save
 * then work on. An expand rebuilds that playlist with tracks from four string-array resources and
 * can save it afterwards. Each step's status is kept in a field and also persisted to shared
 * preferences, so static helpers can read it without a service instance. Cancellation arrives
 * through onStartCommand on the main thread, which flags the running file task or builder; the
 * worker checks these flags after each step returns.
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

public class Audio487749_PlaylistManager extends IntentService {
    /**
     * Also names the shared-preferences file that holds the persisted status, so getStatus and
     * storeStatus must both use it.
     */
    private static final String PREFIX = "com.zalvorio.musikdj2019.Audio487749.PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.zalvorio.musikdj2019.PlaylistManager.";
    /**
     * Key under which the status enum's name is stored in that preferences file.
     */
    private static final String KEY_STATUS = "STATUS";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL_LOADER = PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Static, so the playlist outlives a single service instance. Load and expand replace it, save
     * reads it, and other classes reach it through the static accessors.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set by a cancel request and never cleared, so it stays true for the rest of this service
     * instance. Volatile because it is written on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * The current load or save file task. onStartCommand and onDestroy mark it cancelled from the
     * main thread while the worker is still using it.
     */
    private volatile Playlist.PlaylistFile fileTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status that broadcasts read; static helpers read the persisted copy
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Builder for the current expand, kept in a field so cancel requests and onDestroy can cancel
     * it.
     */
    private volatile Playlist.PlaylistBuilder expandTask;

    public Audio487749_PlaylistManager() {
        super("Audio487749_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads.
     * Without this extra, the load handler falls back to 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Audio487749_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status rather than a service field, so it works from any component. A
     * missing key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus s;
        SharedPreferences prefs;

        s = PlaylistStatus.UNKNOWN;
        prefs = wrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            // valueOf needs the stored string to be the exact name of a constant, which
            // storeStatus provides by writing status.name().
            s = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return s;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus s;

        s = getStatus(wrapper);

        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus s;

        s = getStatus(wrapper);

        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Updates both copies of the status. Call it before broadcastError or the not-loaded
     * broadcast, because those copy this.status into the intent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    private void storeStatus(final String key, PlaylistStatus status) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

        if (prefs != null) {
            editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call right after setStatus already
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String s) {
        Intent intent;

        intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, s);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist or null. On null the status gives the reason (STALE, NOT_FOUND or
     * ERROR_LOADING), except when the task itself reports cancelled or failed after open, which
     * leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long now, age;
        Playlist p;

        p = null;
        fileTask = new Playlist.PlaylistFile();

        if (fileTask != null) {
            try {
                // The clock is read before opening, so the age is measured from the start of the
                // call.
                now = System.currentTimeMillis();

                fileTask.open(this, filename);

                if ((!fileTask.isCancelled()) && (!fileTask.hasFailed())) {
                    age = now - fileTask.timestamp;

                    // Example: with maxAgeMillis 86400000 and a file timestamped 90000000 ms ago,
                    // age exceeds the limit and the load ends STALE. A timestamp in the future
                    // gives a negative age and also counts as stale. A max age of 0 or less skips
                    // this check.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);

                        return p;
                    }

                    p = fileTask.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is notified only after a successful read.
                    AudioService.onPlaylistLoaded(p);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file maps to NOT_FOUND. This handler must stay ahead of the
                // IOException one, since FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Sends the current status plus the optional filename and playlist id. Null values are left
     * out of the intent rather than added as extras.
     */
    private void broadcastError(String s, String p) {
        Intent intent;

        intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (s != null) {
            intent.putExtra(EXTRA_FILENAME, s);
        }
        if (p != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, p);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist, or a null or empty name, fails before any file is touched. It sets
     * ERROR_SAVING and sends an error broadcast carrying the name as given.
     */
    private void savePlaylist(Playlist playlist, String s) {
        if ((playlist == null) || (s == null) || ("".equals(s))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing fileTask here means a later cancel or onDestroy targets the save task;
        // onDestroy skips it while the status is SAVING.
        fileTask = new Playlist.PlaylistFile(playlist);

        if (fileTask == null) {
            return;
        }

        try {
            fileTask.save(this, s);

            // SAVED is stored before the broadcast, so a receiver that calls getStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(s);
        }
        catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file task is not marked cancelled while the status is SAVING, so a save already under
        // way can complete. An expand builder is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if ((fileTask != null) && (fileTask.isPending() || fileTask.isRunning())) {
                fileTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles each queued intent in turn. Cancel intents are acted on in onStartCommand instead,
     * because here they would only arrive after the work they target.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist p, expandedPlaylist;
        Resources r;
        String action, filename, playlistId;
        String[] files, titles, descriptions, trackTypes;
        boolean save;
        long maxAge;
        int files_res, titles_res, descriptions_res, tracktypes_res;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the max age is 86400000 ms (one day); createLoadIntent
                // passes 0 to disable the check.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An absent or empty filename fails with ERROR_LOADING before any file work
                // starts.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                p = loadPlaylist(filename, maxAge);

                // Checked after the load returns, because cancellation arrives on the main thread
                // while the worker is busy. Any one of the flag, the file task or the builder
                // marks the load as cancelled.
                if ((cancelled) || ((fileTask != null) && (fileTask.isCancelled())) || ((expandTask != null) && (expandTask.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }
                // The status set in loadPlaylist goes out with the not-loaded broadcast as the
                // reason.
                if (p == null) {
                    Intent broadcast;

                    broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);

                    return;
                }

                if (p != null) {
                    Intent broadcast;

                    broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The static slot is filled before the broadcast, so receivers calling
                    // getLoadedPlaylist already get this playlist.
                    loadedPlaylist = p;

                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Intent broadcast;

                setStatus(PlaylistStatus.EXPANDING);
                expandedPlaylist = null;
                // Expanding works on whatever the last load or expand stored. If nothing is
                // stored, the else branch reports ERROR_EXPANDING with no id.
                p = loadedPlaylist;

                if (p != null) {
                    playlistId = p.id;
                    files_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titles_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptions_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    tracktypes_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test and then fails in savePlaylist with ERROR_SAVING.
                    save = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    // Once a cancel has been seen in this service instance, every later expand
                    // ends here before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);

                        return;
                    }
                    else if (p != null) {
                        r = getResources();

                        if (r != null) {
                            // The expanded playlist keeps the original id and name, and the
                            // metadata is copied over below.
                            expandTask = new Playlist.PlaylistBuilder(p.id, p.name);

                            if (expandTask != null) {
                                // The four arrays come from the resource ids in the intent extras,
                                // which default to 0 when an extra is absent. addTracks receives
                                // them in the order files, titles, descriptions, track types.
                                files = r.getStringArray(files_res);
                                titles = r.getStringArray(titles_res);
                                descriptions = r.getStringArray(descriptions_res);
                                trackTypes = r.getStringArray(tracktypes_res);

                                expandTask.description = p.description;
                                expandTask.genre = p.genre;
                                expandTask.author = p.author;
                                expandTask.artwork = p.artwork;

                                expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If the builder was cancelled from the main thread while building, that takes
                    // precedence over any result it produced.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }
                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                    if (p != null) {
                        // The status moves to EXPANDED before AudioService is notified and before
                        // the broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);
                    }
                    if (expandedPlaylist != null) {
                        broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the loaded one before the broadcast, so a
                        // following save or expand uses it.
                        loadedPlaylist = expandedPlaylist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs last, after the expanded broadcast, and reports through its own
                    // saved or error broadcast.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // savePlaylist sets SAVING again on valid input. If no playlist is loaded, it
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL_LOADER.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
     * load or expand already running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_CANCEL_LOADER.equals(action)) {
                cancelled = true;

                if (fileTask != null) {
                    // Setting the state is how the file task learns of cancellation; the worker
                    // reads isCancelled after loadPlaylist returns.
                    fileTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }

                // stopSelf asks the system to stop the service, which leads to onDestroy. The
                // cancel intent is still handed to super below; if onHandleIntent receives it, it
                // does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
