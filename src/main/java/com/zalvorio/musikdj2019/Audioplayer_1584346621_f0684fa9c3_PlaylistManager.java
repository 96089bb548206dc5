/*
 * Runs playlist work on a background worker: loading a playlist file, rebuilding the current
 * playlist from string-array resources, and saving it back to a file. onHandleIntent picks the job
 * from the intent action. Each step records a status both in memory and in private
 * SharedPreferences, so other components can poll it through the static getters. Results go out as
 * local broadcasts. The loaded and expanded broadcast helpers also replace the static current
 * playlist, which expand and save then read, so those two jobs need a playlist set beforehand. A
 * cancel intent is caught in onStartCommand on the main thread; onDestroy cancels unfinished
 * loader or expander work.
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

public class Audioplayer_1584346621_f0684fa9c3_PlaylistManager extends IntentService {


    /**
     * Names the SharedPreferences file that holds the status; getKeyPrefix also builds a key
     * prefix from it.
     */
    private static final String kPrefsName = "com.zalvorio.musikdj2019.Audioplayer_1584346621_f0684fa9c3.PlaylistManager";

    /**
     * setStatus stores the enum's name() under this key, and getStatus parses it back.
     */
    private static final String kSharedPrefsStatusKey = "STATUS";

    /* package-private */ static final String kIntentExtraSaveAfterExpanding = "com.zalvorio.musikdj2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /* package-private */ static final String kIntentExtraStatus = "com.zalvorio.musikdj2019.PlaylistManager.extra.STATUS";

    /**
     * Error broadcasts always carry the current status name, and carry the filename and playlist
     * id only when they are non-null.
     */
    private static final String kBroadcastError = "com.zalvorio.musikdj2019.Audioplayer_1584346621_f0684fa9c3.PlaylistManager.broadcast.ERROR";
    private static final String kBroadcastPlaylistLoaded = "com.zalvorio.musikdj2019.Audioplayer_1584346621_f0684fa9c3.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String kBroadcastPlaylistNotLoaded = "com.zalvorio.musikdj2019.Audioplayer_1584346621_f0684fa9c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /* package-private */ static final String kBroadcastPlaylistExpanded =
            "com.zalvorio.musikdj2019.Audioplayer_1584346621_f0684fa9c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /* package-private */ static final String kBroadcastPlaylistSaved =
            "com.zalvorio.musikdj2019.Audioplayer_1584346621_f0684fa9c3.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Load and save intents read the filename from this key, and the loaded, not-loaded, saved and
     * error broadcasts reuse it.
     */
    private static final String kIntentExtraFilename = "com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME";
    private static final String kIntentExtraPlaylistId = "com.zalvorio.musikdj2019.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four resource ids are read only by EXPAND and default to 0 when absent.
     */
    private static final String kIntentExtraFilesResId = "com.zalvorio.musikdj2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String kIntentExtraTitlesResId = "com.zalvorio.musikdj2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String kIntentExtraDescriptionsResId = "com.zalvorio.musikdj2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String kIntentExtraTrackTypesResId = "com.zalvorio.musikdj2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When this extra is missing, the default of 24*60*60*1000 = 86,400,000 ms applies;
     * createLoadIntent always sets 0 instead.
     */
    private static final String kIntentExtraMaxAgeInMillisecs = "com.zalvorio.musikdj2019.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String kIntentActionLoad = "com.zalvorio.musikdj2019.Audioplayer_1584346621_f0684fa9c3.PlaylistManager.action.LOAD";
    private static final String kIntentActionExpand = "com.zalvorio.musikdj2019.Audioplayer_1584346621_f0684fa9c3.PlaylistManager.action.EXPAND";
    /* package-private */ static final String kIntentActionSave = "com.zalvorio.musikdj2019.Audioplayer_1584346621_f0684fa9c3.PlaylistManager.action.SAVE";
    /**
     * Never queued as a job: onStartCommand handles it before the worker sees it, and
     * onHandleIntent has no branch for it.
     */
    private static final String kIntentActionCancel = "com.zalvorio.musikdj2019.Audioplayer_1584346621_f0684fa9c3.PlaylistManager.action.CANCEL";

    // default no older than 1 DAY
    private static final long kDefaultMaxAgeMillys = 24 * 60 * 60 * 1000;

    /**
     * Volatile because the worker writes it while onDestroy reads it on the main thread;
     * broadcasts report its name().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Static, so it outlives any one service instance and is shared with callers through the get
     * and set methods.
     */
    private static Playlist sharedPlaylist;

    /**
     * Set on the main thread by a cancel intent and read by the worker after a load or expand.
     */
    private volatile boolean cancelled;
    // reads or writes the playlist file
    private volatile Playlist.PlaylistFile loader;
    /**
     * Kept in a field so onDestroy and the cancel handler can cancel a build that is still
     * running.
     */
    private volatile Playlist.PlaylistBuilder expander;
    // local broadcasts notify the app's components of the results
    private LocalBroadcastManager broadcastManager;

    /**
     * The string names the worker thread.
     */
    public Audioplayer_1584346621_f0684fa9c3_PlaylistManager() {
        super("Audioplayer_1584346621_f0684fa9c3_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent result = new Intent(kIntentActionLoad, null, ctx, Audioplayer_1584346621_f0684fa9c3_PlaylistManager.class);

        result.putExtra(kIntentExtraFilename, filename);
        result.putExtra(kIntentExtraMaxAgeInMillisecs, 0L);

        return result;
    }

    public static String getKeyPrefix() {
        return kPrefsName + ".";
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name back
     * to the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = ctx.getSharedPreferences(kPrefsName, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(kSharedPrefsStatusKey)) {
            result = PlaylistStatus.valueOf
                    (settings.getString(kSharedPrefsStatusKey, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * EXPANDING also counts as loading, because an expansion replaces the current playlist.
     */
    static boolean isLoading(ContextWrapper ctx) {
        boolean result = false;

        PlaylistStatus status = getStatus(ctx);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        boolean result = false;

        PlaylistStatus status = getStatus(ctx);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * EXPANDING counts as saving too, because an expand job may end by saving to a file.
     */
    static boolean isSaving(ContextWrapper ctx) {
        boolean result = false;

        PlaylistStatus status = getStatus(ctx);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1584346621_f0684fa9c3_PlaylistManager.sharedPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        Audioplayer_1584346621_f0684fa9c3_PlaylistManager.sharedPlaylist = p;
    }


    /**
     * Returns null unless the file opens cleanly and is fresh enough. Worked example: with maxAge
     * 86,400,000 and a file timestamp two days old, diff is 172,800,000, which is greater than
     * maxAge, so the status becomes STALE and null is returned. A timestamp in the future (diff <
     * 0) is also stale. A maxAge of 0 skips the check entirely.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistFile();

        if (loader != null) {

            try {

                // The time is taken before open, so the time spent opening does not add to the
                // measured age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                // If open was cancelled or failed without throwing, the result stays null and the
                // status keeps whatever the caller set.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long diffMillis = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (diffMillis < 0 || diffMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // This must come before the IOException handler because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onHandleIntent runs only after onCreate, so every broadcast helper finds this set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the service's worker thread and handles queued intents one at a time, in the order
     * they arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (kIntentActionLoad.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(kIntentExtraFilename);
                final long maxAgeInMillisecs = intent.getLongExtra
                        (kIntentExtraMaxAgeInMillisecs, kDefaultMaxAgeMillys);
                Playlist p = null;

                // A null or empty filename ends the job with ERROR_LOADING; the error broadcast
                // carries the filename extra only if it was "" rather than null.
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAgeInMillisecs);
                } else {
                    // some kind of error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after the load and takes priority, so a playlist that
                // was read is not broadcast if a cancel arrived meanwhile.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (p != null) {
                        broadcastLoaded(filename, p);
                    } else {
                        // This covers the STALE, NOT_FOUND and ERROR_LOADING outcomes, as well as
                        // an open that failed quietly; the status extra tells receivers which one
                        // happened.
                        broadcastNotLoaded(filename);
                    }
                }


            } else if (kIntentActionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the current playlist, so a load, or a call to
                // setCurrentPlaylist, must come first.
                Playlist p = getCurrentPlaylist();
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist loaded = null;

                String playlistId = p.id;

                // Callers must supply all four ids, because Resources.getStringArray throws
                // NotFoundException for an unknown id such as the default 0.
                final int filesResId = intent.getIntExtra(kIntentExtraFilesResId, 0);
                final int titlesResId = intent.getIntExtra(kIntentExtraTitlesResId, 0);
                final int descriptionsResId = intent.getIntExtra(kIntentExtraDescriptionsResId, 0);
                final int trackTypesResId = intent.getIntExtra(kIntentExtraTrackTypesResId, 0);
                final String filename = intent.getStringExtra(kIntentExtraFilename);
                // An empty filename turns saving off; a null filename still gets through here, but
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfter = !"".equals(filename) &&
                        intent.getBooleanExtra(kIntentExtraSaveAfterExpanding, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    Resources r = getResources();
                    if (r != null) {
                        expander = new Playlist.PlaylistBuilder(p.id, p.name);

                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);

                            // set existing metadata that is part of the playlist but not the expansion lists
                            expander.description = p.description;
                            expander.image = p.image;
                            expander.author = p.author;
                            expander.category = p.category;

                            // Copying the metadata above before building means the new playlist
                            // keeps fields the resource arrays do not provide.
                            loaded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }

                    }
                }

                // A cancel from the main thread during the build is reported as
                // CANCELLED_EXPANDING instead of a result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (loaded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(p);

                        // broadcast the expanded playlist
                        broadcastExpansion(loaded);

                        // The save runs only after the expansion broadcast, which has already made
                        // the expanded playlist current.
                        if (saveAfter) {
                            savePlaylist(loaded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (kIntentActionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                Playlist p = Audioplayer_1584346621_f0684fa9c3_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(kIntentExtraFilename);

                // Saves whatever is current; a null playlist or filename is handled inside
                // savePlaylist as ERROR_SAVING.
                savePlaylist(p, filename);
            }
        }
    }

    /**
     * Also reached from an expand job, where the status is EXPANDED, so SAVING is set again here.
     * Replacing the loader means onDestroy sees the writer and SAVING, and leaves the write alone.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory copy for broadcasts and the stored copy for the static getters in step.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;

        saveStatus(kSharedPrefsStatusKey, s);
    }

    private void saveStatus(final String key, PlaylistStatus status) {

        SharedPreferences settings = getSharedPreferences(kPrefsName, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor prefs = settings.edit();

            if (prefs != null) {
                prefs.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                prefs.commit();
            }
        }

    }

    private void broadcastPlaylistSaved(String filename) {

        Intent i = new Intent();

        i.setAction(kBroadcastPlaylistSaved);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(kIntentExtraFilename, filename);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * The shared playlist is replaced before the broadcast is sent, so receivers calling
     * getCurrentPlaylist get the expanded version; a null playlist sends nothing.
     */
    private void broadcastExpansion(Playlist p) {
        if (p != null) {
            Intent i = new Intent();

            i.setAction(kBroadcastPlaylistExpanded);
            i.addCategory(Intent.CATEGORY_DEFAULT);

            Audioplayer_1584346621_f0684fa9c3_PlaylistManager.setCurrentPlaylist(p);

            i.putExtra(kIntentExtraPlaylistId, p.id);

            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastNotLoaded(String filename) {

        Intent i = new Intent();

        i.setAction(kBroadcastPlaylistNotLoaded);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers read this extra to learn why nothing was loaded.
        i.putExtra(kIntentExtraStatus, status.name());
        i.putExtra(kIntentExtraFilename, filename);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Like broadcastExpansion, it sets the shared playlist first; a null playlist sends nothing.
     */
    private void broadcastLoaded(String filename, Playlist p) {

        if (p != null) {
            Intent i = new Intent();

            i.setAction(kBroadcastPlaylistLoaded);
            i.addCategory(Intent.CATEGORY_DEFAULT);

            Audioplayer_1584346621_f0684fa9c3_PlaylistManager.setCurrentPlaylist(p);

            i.putExtra(kIntentExtraFilename, filename);
            i.putExtra(kIntentExtraPlaylistId, p.id);

            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastError(String filename, String playlistId) {

        Intent i = new Intent();

        i.setAction(kBroadcastError);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(kIntentExtraStatus, status.name());

        if (filename != null) {
            i.putExtra(kIntentExtraFilename, filename);
        }

        if (playlistId != null) {
            i.putExtra(kIntentExtraPlaylistId, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Unless a save is in progress, a pending or running loader is marked cancelled, so a
     * half-finished write is not abandoned; the expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach work the
     * worker is already doing. The cancel intent is then passed to super as well.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (kIntentActionCancel.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
