/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome by local broadcast. onHandleIntent dispatches on the intent action. LOAD
 * reads a file through Playlist.PlaylistFile and can reject it by age, EXPAND builds a new
 * playlist from the current one plus four string-array resources, and SAVE writes the current
 * playlist. The static currentPlaylist is the state all three share, and it is replaced only by a
 * successful load or expansion. Progress is kept as a PlaylistStatus both in a field and in
 * SharedPreferences, so static helpers can read it from any ContextWrapper. CANCEL is handled in
 * onStartCommand on the main thread so it can interrupt work already running.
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
 * Výchozí maximální stáří načítaného playlistu je jeden den.
 */
public class Audio487775_PlaylistManager extends IntentService {
    /**
     * Serves three roles: the prefix of the accepted actions, the name of the SharedPreferences
     * file holding the status, and the prefix of every broadcast action.
     */
    private static final String ACTION_PREFIX = "com.zalvorio.musikdj2019.Audio487775.PlaylistManager";
    /** Načte playlist ze souboru. */
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    /** Rozšíří aktuální playlist o stopy z polí řetězců v prostředcích aplikace. */
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    /** Uloží playlist do souboru */
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    /** Zruší probíhající zpracování */
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    /** Výchozí maximální stáří načítaného playlistu */
    private static final long ONE_DAY_MILLISECS = 1000L * 60L * 60L * 24L;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread; broadcastError reads it for the STATUS extra, so a status must be set before
     * its error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The last PlaylistFile used for either loading or saving; onStartCommand and onDestroy mark
     * it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives each service instance, since an IntentService stops once its queue is
     * empty; later EXPAND and SAVE intents work on whatever is stored here.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by CANCEL and not reset anywhere in this class, so later LOAD or EXPAND intents handled
     * by the same instance are treated as cancelled.
     */
    private volatile  boolean cancelled;

    /**
     * Vytvoří nový objekt
     */
    public Audio487775_PlaylistManager() {
        // Volá původní konstruktor
        super("Audio487775_PlaylistManager");
    }

    /**
     * Adds the trailing dot, so getActionPrefix() + "broadcast.PLAYLIST_LOADED" equals the action
     * sent after a successful load.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Vytvoří intent pro načtení playlistu ze souboru bez omezení jeho stáří.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit component intent, so it reaches this service whatever the action string is.
        Intent intent= new Intent(ACTION_LOAD, null, context, Audio487775_PlaylistManager.class);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", fileName);
        // Zero turns off the age check, because loadPlaylist only compares ages when maxAgeMillis
        // > 0; an intent without this extra gets the one-day default in onHandleIntent.
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so onCreate must run before any intent is
        // handled, which the service lifecycle ensures.
        broadcastManager= LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Reads only the persisted status, so it answers whether or not the service is running and
     * returns UNKNOWN if no status has ever been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Přečte stav uložený v předvolbách služby
        PlaylistStatus status= PlaylistStatus.UNKNOWN; 
        SharedPreferences preferences=
                context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (null != preferences && preferences.contains("STATUS")) {
            status= 
                    PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Načte playlist ze souboru, pokud není starší než zadaná doba.
     * @param fileName
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Returns null whenever the file is stale, missing, unreadable, failed or cancelled; only
        // the FRESH path produces a playlist.
        Playlist playlist = null;
        PlaylistStatus status;
        if ((loader= new Playlist.PlaylistFile()) != null) {
            try {
                // The clock is read before open, so the age is measured from the time of the
                // request rather than after the file I/O.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with the one-day default: a timestamp 25 hours old gives ageMillis
                    // 90,000,000, which is above 86,400,000, so the result is STALE; a timestamp
                    // in the future gives a negative age and is also STALE.
                    long ageMillis = currentTimeMillis - loader.timestamp;
                    // Kontroluje stáří uloženého playlistu
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the new playlist before onHandleIntent decides whether
                    // to broadcast it.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException  e) {
                // Soubor s tímto názvem nebyl nalezen
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                // FileNotFoundException is a subclass of IOException and is caught first, so only
                // other read failures end up here.
                status= PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }
        
    /**
     * Each of these checks reads the persisted status, so it reflects the last write even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status= getStatus(context);
        return PlaylistStatus.LOADING==status || PlaylistStatus.EXPANDING==status;
    }
        
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status= getStatus(context);
        return PlaylistStatus.SAVING==status || PlaylistStatus.EXPANDING==status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING==getStatus(context);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio487775_PlaylistManager.currentPlaylist;
    }

    /**
     * Lets other code replace the playlist that later SAVE and EXPAND intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio487775_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Uloží playlist a rozešle zprávu o uloženém playlistu.
     * @param playlist
     * @param fileName
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Zpracovává chybějící playlist nebo název souboru
        if (null == playlist || null == fileName || ("").equals(fileName)) {
            // A null file name is passed on, and broadcastError then leaves out the FILENAME
            // extra.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
                    return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field, so a CANCEL during a save marks this PlaylistFile; onDestroy
        // leaves it alone while the status is SAVING.
        loader= new Playlist.PlaylistFile(playlist);
        if (null == loader) {
            return;
        }
        try {
            loader.save(this, fileName);
            // SAVED is set and broadcast only when save returns without an exception.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
            
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so CANCEL reaches
        // the loader and expander that the worker thread is using right now.
        if (null != intent) {
            final String action = intent.getAction();
            // Zrušení se vyřizuje hned, ne až ve frontě onHandleIntent
            if (ACTION_CANCEL.equals(action)) {
                cancelled= true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy; the intent is still passed
                // to super and later reaches onHandleIntent, where CANCEL does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // Rozpracované načítání a rozšiřování se při zániku služby zruší, ukládání ne
        if (PlaylistStatus.SAVING != status) {
            if (null != loader && (loader.isPending() || loader.isRunning()) == true) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is, unlike the loader above.
        if (null != expander && (expander.isRunning() || expander.isPending()) == true) {
            expander.cancel();
        }
        super.onDestroy();
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the file name is checked, so getStatus shows progress from
                // the first step.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.MAX_AGE_MILLISECS", ONE_DAY_MILLISECS);
                if (null == fileName || ("").equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Výsledek se rozešle, jen pokud nebylo nic zrušeno
                if (!(cancelled) && (null == loader || false == loader.isCancelled()) && (null == expander || false == expander.isCancelled())) {
                    if (null != playlist) {
                        if (null != playlist) {
                            final Intent broadcastIntent= new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when a load succeeds and was not
                            // cancelled.
                            Audio487775_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", fileName);
                            // Receivers get only the id and fetch the playlist itself through
                            // getCurrentPlaylist.
                            broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent= new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Cancellation wins over a successful read: the playlist is dropped and
                    // currentPlaylist stays unchanged.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio487775_PlaylistManager.currentPlaylist;
                String playlistID = null;
                if (null != playlist) {
                    playlistID = playlist.id;
                    // All four array ids must be supplied; 0 is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException for a missing one.
                    int soundRcode = intent.getIntExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResID = intent.getIntExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionResID = intent.getIntExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResID =  intent.getIntExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName =intent.getStringExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs both the flag and a non-empty name; a null name
                    // passes through, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // The instance flag is checked before the build starts, so an earlier CANCEL
                    // stops the expansion without touching resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (null != playlist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The builder keeps the original id and name; the other properties
                            // are copied below.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (null != expander) {
                                String[] audioFilePaths = resources.getStringArray(soundRcode);
                                String[] audioTitles = resources.getStringArray(titleResID);
                                String[] audioDescriptions = resources.getStringArray(descriptionResID);
                                String[] trackTypes = resources.getStringArray(trackTypeResID);
                                // Převezme vlastnosti původního playlistu
                                expander.description = playlist.description;
                                expander.date = playlist.date;
                                expander.creator = playlist.creator;
                                expander.version = playlist.version;
                                // The build runs on the worker thread while onStartCommand or
                                // onDestroy may call expander.cancel() from the main thread.
                                expandedPlaylist = expander.addTracks(audioFilePaths, audioTitles, audioDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a build cancelled midway is
                    // discarded even if it returned a playlist.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is called before currentPlaylist is replaced and before the
                        // broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if (null != expandedPlaylist) {
                            final Intent broadcastIntent= new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio487775_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs within the same intent after the broadcast, so the status moves
                            // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                        }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again after its own checks; setting it here covers the
                // time before those checks.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio487775_PlaylistManager.currentPlaylist, intent.getStringExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
                // Zrušení vyřizuje onStartCommand
            }
        }
    }        
    
    private void setStatus(PlaylistStatus status) {
        // Uloží stav do předvoleb služby
        saveStatus("STATUS", this.status = status);
    }
    
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences= getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor= preferences.edit();
            if (null != editor) {
                editor.putString(name, status.name());
                // commit writes synchronously, so getStatus sees the new status before the next
                // step or broadcast.
                editor.commit();
            }
        }
    }
    
    private void broadcastPlaylistSaved(String fileName) {
        final Intent broadcastIntent= new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * One ERROR action covers load, expand and save failures; receivers tell them apart by the
     * STATUS extra, and the file name and id are added only when known.
     */
    private void broadcastError(String fileName, String playlistID) {
        final Intent broadcastIntent= new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.STATUS", status.name());
        if (null != fileName) {
            broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", fileName);
        }
        if (null != playlistID) {
            broadcastIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
