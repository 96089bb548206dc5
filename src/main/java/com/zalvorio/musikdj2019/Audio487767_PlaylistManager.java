/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The working playlist lives in a static field that callers read and replace through
 * getCurrentPlaylist and setCurrentPlaylist. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static helpers can tell from any ContextWrapper
 * whether work is under way. Results go out as local broadcasts: loaded, not loaded, expanded,
 * saved, or an error carrying the status name. A CANCEL intent is acted on in onStartCommand on
 * the main thread, which flags the running loader or builder while onHandleIntent is still busy.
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

public class Audio487767_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and caller; set on a successful LOAD or EXPAND and read by EXPAND
     * and SAVE, so an EXPAND before any playlist is set ends in ERROR_EXPANDING.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are written on the worker thread and read by onStartCommand and
     * onDestroy on the main thread; loader holds the file object of the latest load or save,
     * expander the builder of the latest expand, and both stay set after their work ends.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirror of the last value passed to setStatus; it is what the error and not-loaded broadcasts
     * report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio487767_PlaylistManager() {
        super("Audio487767_PlaylistManager");
    }

    /**
     * Prefix shared by the action and broadcast names used below; the extra keys use a shorter
     * prefix that lacks Audio487767.
     */
    public static String getPrefix() {
        return "com.zalvorio.musikdj2019.Audio487767.PlaylistManager.";
    }

    /**
     * Reads the status stored by writeStatus, returning UNKNOWN when nothing has been stored yet;
     * a stored string that is not a PlaylistStatus constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.zalvorio.musikdj2019.Audio487767.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so a caller using either check also waits out
     * an expansion.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds an explicit LOAD intent for this service; the caller still has to start it, and
     * without the age extra onHandleIntent would fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.action.LOAD", null, context,
            Audio487767_PlaylistManager.class);

        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", filename);

        // a max age of zero means the playlist is never considered stale
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service instance; every broadcast below goes through it, so they reach
        // only receivers registered in this app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while onHandleIntent is still working on an earlier intent instead of waiting
        // behind it.
        if (intent != null && "com.zalvorio.musikdj2019.Audio487767.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            // The LOAD and EXPAND branches check isCancelled after their work returns, so flagging
            // the loader and builder here makes them report a CANCELLED status.
            if (loader != null) loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            if (expander != null) expander.cancel();

            stopSelf();
        }

        // The CANCEL intent is still handed to the superclass, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the file being written, so it is not marked cancelled; any
        // other pending or running load is, as is a pending or running expansion.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored without touching the status.
        if (intent == null) return;

        String action = intent.getAction();

        if ("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME");
            // When the extra is absent the limit defaults to 86,400,000 ms, one day;
            // createLoadIntent always passes 0, which turns the age check off.
            long maxPlaylistAgeInMillisecs = intent.getLongExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);

            // An empty or missing filename fails before any file is opened, with the filename,
            // possibly null, in the ERROR broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxPlaylistAgeInMillisecs);

            // Cancellation is checked only after loadPlaylist returns, so a playlist already read
            // is dropped and currentPlaylist keeps its previous value; the expander check looks at
            // the builder left from the latest EXPAND in this instance, if any.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Reached with the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
            // still LOADING if the loader reported failure without throwing.
            if (playlist == null) {
                // playlist is missing or stale
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            if (playlist != null) {
                // playlist loaded successfully
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // On LOAD, currentPlaylist is replaced only here, after the cancel check, so a
                // cancelled or failed load keeps the previous playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if ("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so a setCurrentPlaylist call during expansion does not
            // change which playlist is expanded; the result still overwrites currentPlaylist
            // afterward.
            Playlist playlistToExpand = currentPlaylist;

            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlistToExpand.id;

            // Each id defaults to 0 and must name a string-array resource; getStringArray throws
            // Resources.NotFoundException for an id it cannot resolve, 0 included.
            int filesResId = intent.getIntExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String filenameToSaveTo = intent.getStringExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME");
            // A missing FILENAME is not equal to "" and so passes this test, meaning
            // SAVE_AFTER_EXPANDING without a filename reaches savePlaylist and ends in
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filenameToSaveTo) && intent.getBooleanExtra(
                "com.zalvorio.musikdj2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist;

            // A CANCEL received before this point ends the expansion without reading any
            // resources.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                expandedPlaylist = null;
                return;
            } else {
                Resources resources = getResources();

                if (resources == null) {
                    expandedPlaylist = null;
                } else {
                    // The builder is seeded with the original id and name, and below with its
                    // creator, location, info and annotation, before the tracks from the four
                    // arrays are added.
                    expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);

                    if (expander == null) {
                        expandedPlaylist = null;
                    } else {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.creator = playlistToExpand.creator;
                        expander.location = playlistToExpand.location;
                        expander.info = playlistToExpand.info;
                        expander.annotation = playlistToExpand.annotation;

                        expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after build returns, because a CANCEL can reach the builder from the main
            // thread while addTracks or build is running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                // Status becomes EXPANDED before the broadcast and before any save, which then
                // moves it on to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlistToExpand);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding) savePlaylist(expandedPlaylist, filenameToSaveTo);
            }
        } else if ("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment; a null playlist or a missing
            // filename gives ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME"));
        } else if ("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Opens the file, then reads the playlist only if its stored timestamp is within the age
     * limit, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING along the way; null is returned
     * unless the FRESH path is taken.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeInMillisecs) {
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // The clock is read before open, so time spent opening does not count toward the
                // playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAgeInMillisecs = currentTimeMillis - loader.timestamp;

                    // Example: with a one-day limit, a file stamped 2 hours ago has age 7,200,000
                    // ms and is read, while one stamped 25 hours ago, or with a future timestamp
                    // giving a negative age, is STALE; a limit of 0 or less reads any file.
                    if (maxPlaylistAgeInMillisecs <= 0 || (playlistAgeInMillisecs >= 0 && playlistAgeInMillisecs <= maxPlaylistAgeInMillisecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (IOException e) {
                // A missing file gets NOT_FOUND and no stack trace; other I/O failures are printed
                // and give ERROR_LOADING.
                if (e instanceof FileNotFoundException) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } else {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid arguments fail before loader is replaced, so the previous loader stays in place.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // loader is reused for the file being written, which is why onDestroy leaves it alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistFile(playlist);

        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Every failure and cancellation path reports through this one ERROR broadcast; the status
     * name tells them apart, and filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the in-memory field and the stored preference in step; every status change in this
     * class goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.zalvorio.musikdj2019.Audio487767.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast.
                editor.commit();
            }
        }
    }
}
