/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND adds tracks from string-array resources to the current playlist, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences under "STATUS", so the static query methods can read it from any context.
 * Results go out as local broadcasts carrying the file name, playlist id or status. The current
 * playlist lives in a static field that LOAD and EXPAND replace and that EXPAND and SAVE read. A
 * CANCEL intent is handled in onStartCommand on the main thread, which sets flags that the worker
 * checks.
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
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1584346739_e549eca8e1_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * broadcastError copies its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file and builder of the running job are kept in fields so that onStartCommand and
     * onDestroy can mark them cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL intent; the LOAD and EXPAND branches check it after their work, and nothing
     * in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any single service instance and is shared by every caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1584346739_e549eca8e1_PlaylistManager() {
        super("Audioplayer_1584346739_e549eca8e1_PlaylistManager");
    }


    /**
     * Builds an explicit LOAD intent aimed at this service; onHandleIntent reads the same FILENAME
     * and MAX_AGE_MILLISECS extras back.
     */
    static Intent createLoadIntent(Context context, String fileName) {
    	
        Intent intent = new Intent("com.zalvorio.musikdj2019.Audioplayer_1584346739_e549eca8e1.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1584346739_e549eca8e1_PlaylistManager.class);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", fileName);

        // a max age of 0 turns off the staleness check, so the playlist is always read from file
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }
    
    /**
     * Returns null in three cases: the file open is cancelled or fails (status left at LOADING),
     * the file is too old (STALE), or an I/O error occurs (NOT_FOUND or ERROR_LOADING). A non-null
     * result has status FRESH and has already been handed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {

            try {

                // The current time is taken before open, so the age is measured from the moment
                // just before the file is opened.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);

                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                	return null;

                // With maxAgeMillis 86400000 and a timestamp 172800000 ms old, diff exceeds the
                // limit and the result is STALE. A negative diff means a timestamp in the future,
                // which is also STALE. A maxAgeMillis of 0 skips the check.
                long diff = now - playlistFile.timestamp;
                if ((maxAgeMillis > 0) && ((diff < 0) || (diff > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistFile.readPlaylist(this); // the heavy lifting made here
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist); // set playlist in audio player

            }
            catch (FileNotFoundException notFoundEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException otherEx) {
                otherEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Reads the status last written by putStatus from the same preferences file. It returns
     * UNKNOWN when nothing has been stored yet, and the stored enum name is turned back with
     * valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = wrapper.getSharedPreferences(
                "com.zalvorio.musikdj2019.Audioplayer_1584346739_e549eca8e1.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    /**
     * @return The action prefix for the action of the Intents
     */
    public static String getActionPrefix() {
        return "com.zalvorio.musikdj2019.Audioplayer_1584346739_e549eca8e1.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that later EXPAND or SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty name gives ERROR_SAVING plus an error broadcast.
     * Otherwise the status moves from SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to
     * ERROR_SAVING when save throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }
    
    /**
     * Updates both copies: the field is read by broadcastError and onDestroy, and the preference
     * is read by the static queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.musikdj2019.Audioplayer_1584346739_e549eca8e1.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as setStatus returns.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.zalvorio.musikdj2019.Audioplayer_1584346739_e549eca8e1.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so every caller sets the status first; a null
     * filename or playlistId simply leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.musikdj2019.Audioplayer_1584346739_e549eca8e1.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
        	intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read the persisted value, so after the service stops they still report the
     * last status written.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // A file job that is pending or running is flagged CANCELLED, except while the status is
        // SAVING, so a save in progress is not flagged.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles LOAD, EXPAND and SAVE and ignores other actions, including CANCEL, whose work is
     * done in onStartCommand.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
        	return;

        final String action = intent.getAction();

        if ("com.zalvorio.musikdj2019.Audioplayer_1584346739_e549eca8e1.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME");
            // With no extra the maximum age is 86400000 ms, which is 24 hours; createLoadIntent
            // always sends 0 to turn the check off.
            long maxAgeMillis = intent.getLongExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            if ((filename != null) && (!"".equals(filename))) {

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist that did load is still
                // reported as CANCELLED_LOADING when any cancel flag is set.
                if (cancelled
                        || ((playlistFile != null) && playlistFile.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())  ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {

                    if (playlist != null) {

                        Intent broadcastIntent =  new Intent();
                        broadcastIntent.setAction("com.zalvorio.musikdj2019.Audioplayer_1584346739_e549eca8e1.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The playlist becomes current before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else { // playlist not loaded

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zalvorio.musikdj2019.Audioplayer_1584346739_e549eca8e1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // The status here is the one loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the open failed or was cancelled.
                    broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {// file name is empty
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
            }
        }
        else if ("com.zalvorio.musikdj2019.Audioplayer_1584346739_e549eca8e1.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist that a LOAD or setCurrentPlaylist has already put in
            // place; without one the result is ERROR_EXPANDING with no id.
            Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist != null) {

                String playlistId = currentPlaylist.id;
                // The four resource ids default to 0 when their extras are missing.
                int mediaIdsResId = intent.getIntExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty check, so saving can still be requested, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename))
                        && intent.getBooleanExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {

                        // The builder copies the id, name and metadata of the current playlist and
                        // adds tracks from four parallel string arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                currentPlaylist.name);

                        if (playlistExpander != null) {

                            String[] mediaIds = resources.getStringArray(mediaIdsResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypeStrArray = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.artwork = currentPlaylist.artwork;
                            playlistExpander.genre = currentPlaylist.genre;
                            newPlaylist = playlistExpander.addTracks(mediaIds, titles, descriptions,
                                    trackTypeStrArray).build();
                        }
                    }
                }

                // The builder's cancel flag is checked after build, so a cancel that arrives
                // during the build still ends as CANCELLED_EXPANDING.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                }
                else if (newPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist); // re-set playlist in audio player service

                    if (newPlaylist != null) {

                        Intent broadcastIntent =  new Intent();
                        broadcastIntent.setAction("com.zalvorio.musikdj2019.Audioplayer_1584346739_e549eca8e1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the current one before the
                        // PLAYLIST_EXPANDED broadcast.
                        setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the EXPANDED broadcast and moves the status on to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist,filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
            }
            else  {// current playlist is null
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,null);
            }
        }
        else if ("com.zalvorio.musikdj2019.Audioplayer_1584346739_e549eca8e1.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            Playlist playlist = getCurrentPlaylist();
            String fileName = intent.getStringExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist,fileName);
        }
        else if ("com.zalvorio.musikdj2019.Audioplayer_1584346739_e549eca8e1.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier intent is still being handled. After setting the flags it calls stopSelf, which
     * leads to onDestroy. The CANCEL intent is still passed on to super and reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ((intent != null)
                && ("com.zalvorio.musikdj2019.Audioplayer_1584346739_e549eca8e1.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
