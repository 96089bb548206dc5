/*
 * Keeps an in-memory map of cached audio items for one named cache file, starts downloads, saves
 * and loads through separate services, and reports every outcome to the app as local broadcasts.
 * Requests arrive as onStartCommand actions or as AdHolder calls from bound clients. download()
 * marks an item QUEUED, starts FileDownloader, records the key in pendingDownloads, raises
 * activeDownloads and puts the service in the foreground. Four receivers registered in onCreate
 * take the downloader, saver, loader and updater replies, update item states and release
 * foreground slots. When the last slot is released, the cache is saved if it changed and the
 * notification is removed. A static registry keyed by cache filename lets switching and merging
 * reuse maps already in memory.
 */
package com.zalvorio.musikdj2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Because it implements AdHolder, bound clients and the receivers below read and change the same
 * cache field.
 */
public class AudioCacheService extends Service implements AdHolder {
    /**
     * Assigned in onCreate. Every broadcast helper and every receiver registration goes through
     * it, so these messages stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Used to create the notification channel and to post progress updates under the foreground
     * notification's id.
     */
    private NotificationManager notificationManager;

    /**
     * Built once by getNotificationBuilder and reused, so each progress update only changes the
     * text and the bar before building again.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver field is null while unregistered. onCreate registers a receiver only when its
     * field is null, and onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file that cache stands for, or empty before one is chosen. Downloads are
     * tagged with it, and FileDownloaderReceiver compares the tag with this value to tell whether
     * a broadcast belongs to the current cache.
     */
    private String currentFilename = "";

    /**
     * Filename of the save in flight, or empty when there is none. It is null until onCreate
     * registers the saver receiver. startSaver refuses a second save under the same name, and
     * saver replies are acted on only when their filename matches.
     */
    private String saveFilename;

    /**
     * A cache filename to load once the save in flight ends, whether it succeeds, is cancelled or
     * fails. Both loadFile and the saver receiver clear it after starting that load.
     */
    private String queuedFilename = "";

    /**
     * Filename of the plain load in flight, or empty. loadFile will not start a second load under
     * the same name, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR replies are acted on
     * only when their filename matches.
     */
    private String loadFilename;

    /**
     * Set to the current time on every item status change reported by the cache and after each
     * load or merge. isChangedSinceSave compares it with lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Moved to saveStartTime only when the saver confirms a matching save. A cancelled or failed
     * save leaves it unchanged, so the changes still count as unsaved.
     */
    private long lastSaveTime;

    /**
     * Time the save in flight was started.
     */
    private long saveStartTime;

    /**
     * Keys of downloads that this service counts in activeDownloads. The set is null rather than
     * empty when nothing is pending, so every reader checks for null first; isPending already does
     * this.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of foreground starts not yet matched by a finishing broadcast. Each DOWNLOADED,
     * CANCELLED or ERROR for a download owned here lowers it by one. On reaching zero it is
     * clamped, the cache is saved if changed, and the foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * Static, so registered maps outlive a single service instance and are shared with the static
     * getCache and registerCache. It is created lazily as a ConcurrentHashMap keyed by cache
     * filename.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Outside listener that receives each status change after the STATUS_CHANGE broadcast is sent,
     * when it is not null.
     */
    private AdHolder.StatusListener statusListener;

    /**
     * Given to every AudioCacheMap this service creates or adopts. It turns the map's delete
     * outcomes into a DELETED broadcast, or into an ERROR broadcast with a message.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onFileDeleted(String from, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(from, path);
            } else {
                // The message is a localized string that contains the path of the file that could
                // not be deleted.
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     The current working cache map. It is kept in memory while the service is running
     and written to disk by the cache saver. */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);

    /**
     * Handles the five FileDownloader broadcasts. A broadcast changes an item of this cache only
     * when its cache tag equals currentFilename or the current map already reports that key as
     * downloaded. It frees a foreground slot only when the tag matches or the key is pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean is_current;
            {
                String filename = intent.getStringExtra(
                        "com.zalvorio.musikdj2019.extra.AUDIO_CACHE_FILENAME");
                // Evaluated once for all branches; a missing tag counts as not current. For
                // example, if a download was started under "a.cache" and the user has since
                // switched to "b.cache", is_current is false for its broadcasts.
                is_current = filename != null && filename.equals(currentFilename);
            }
            // DOWNLOADING sets the state and adds the key to pendingDownloads. The key is usually
            // already there from download(), and adding a duplicate to a set changes nothing.
            if ("com.zalvorio.musikdj2019.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String file = intent.getStringExtra("com.zalvorio.musikdj2019.extra.FROM_URI");
                if (file != null && file.length() > 0
                        && (is_current || cache.isDownloaded(file)))
                {
                    String path = intent.getStringExtra("com.zalvorio.musikdj2019.extra.TO_PATH");
                    cache.setState(file, CacheItem.State.DOWNLOADING);
                    addPending(file);
                    broadcastDownloading(file, path);
                }
            }
            if ("com.zalvorio.musikdj2019.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String file = intent.getStringExtra("com.zalvorio.musikdj2019.extra.FROM_URI");
                if (file != null && file.length() > 0)
                {
                    // The item is updated only when it belongs to the current cache. Downloads for
                    // other cache files skip to the updater hand-off below.
                    if (is_current || cache.isDownloaded(file)) {
                        String path = intent.getStringExtra("com.zalvorio.musikdj2019.extra.TO_PATH");
                        cache.setFlag(file, true);
                        cache.setState(file, CacheItem.State.DOWNLOADED);

                        // The item is already flagged and marked DOWNLOADED before the autoplay
                        // intent is sent, so its target runs against an item that is ready.
                        if (intent.getBooleanExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay_intent = intent.getParcelableExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY_INTENT");
                            if (autoplay_intent != null) {
                                try {
                                    autoplay_intent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // The autoplay target no longer accepts intents.
                                }
                            }
                        }
                        // Ownership must be read before the key is removed from pendingDownloads.
                        // Once the key is gone, isPending returns false and the slot would never
                        // be released.
                        boolean mine = is_current || isPending(file);
                        // Dropping an emptied set back to null keeps the rule that null means
                        // nothing is pending.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(file);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(file, path);

                        // Only owned downloads lower the count. Clamping at zero stops a surplus
                        // finishing broadcast from driving the count below zero.
                        if (mine)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                // saveCurrent writes only when something changed since the last
                                // confirmed save. stopForeground(true) also removes the
                                // notification.
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // A broadcast tagged with another cache file is passed to AudioCacheUpdater,
                    // so that file's own cache records the download. This also happens when the
                    // tag differs but the current map already lists the key.
                    if (! is_current)
                    {
                        // Let the updater record the download in the cache file it belongs to.
                        String filename = intent.getStringExtra(
                                "com.zalvorio.musikdj2019.extra.AUDIO_CACHE_FILENAME");
                        String download_path = intent.getStringExtra("com.zalvorio.musikdj2019.extra.TO_PATH");
                        // All three values must be non-empty, or nothing is recorded for the other
                        // cache file.
                        if (filename != null && ! filename.isEmpty()
                                && file != null && ! file.isEmpty()
                                && download_path != null && ! download_path.isEmpty())
                        {
                            Intent updateIntent = new Intent(
                                    "com.zalvorio.musikdj2019.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // Copying the downloader's extras first carries AUTOPLAY and
                                // AUTOPLAY_INTENT along. The three puts that follow then set the
                                // keys the updater reads.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.zalvorio.musikdj2019.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.zalvorio.musikdj2019.extra.KEY", file);
                            updateIntent.putExtra("com.zalvorio.musikdj2019.extra.PATH", download_path);
                            // On Android 8 and later, a service started this way must call
                            // startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // PROGRESS only refreshes the notification. It changes no item state and no counters.
            if ("com.zalvorio.musikdj2019.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String file = intent.getStringExtra("com.zalvorio.musikdj2019.extra.FROM_URI");
                if (file != null && file.length() > 0
                        && (is_current || cache.isDownloaded(file)))
                {
                    long bytes = intent.getLongExtra("com.zalvorio.musikdj2019.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.zalvorio.musikdj2019.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.zalvorio.musikdj2019.extra.TO_PATH");
                    // The notification shows the last segment of the target path. For example,
                    // "/data/cache/song.mp3" gives "song.mp3". A path with only backslashes, such
                    // as "x\a.ogg", gives "a.ogg". A path with no separator is shown whole, and a
                    // null path shows "".
                    String name = "";
                    if (path != null)
                    {
                        int i = path.lastIndexOf('/');
                        if (i < 0)
                        {
                            i = path.lastIndexOf('\\');
                        }
                        if (i >= 0)
                        {
                            name = path.substring(i+1);
                        }
                        else
                        {
                            name = path;
                        }
                    }
                    // Both byte counts are cast to int for setProgress, and missing extras default
                    // to 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)total, (int)bytes, false)
                            .build();

                    // Posting under the same id passed to startForeground replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            }
            // Unlike DOWNLOADING and PROGRESS, CANCELLED also accepts a key that is only pending.
            // Such a download still frees its slot even though it belongs to another cache file.
            if ("com.zalvorio.musikdj2019.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("com.zalvorio.musikdj2019.extra.FROM_URI");
                if (file != null && file.length() > 0
                        && (is_current || isPending(file) || cache.isDownloaded(file)))
                {
                    if (is_current || cache.isDownloaded(file)) {
                        // The state is written only for items of the current cache, and ownership
                        // alone does not change it.
                        cache.setState(file, CacheItem.State.CANCELLED);
                    }
                    if (is_current || isPending(file))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(file);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }
            }
            // ERROR follows the same rules as CANCELLED. It also reports the failure with the
            // downloader's message when one is present, and with a generic error otherwise.
            if ("com.zalvorio.musikdj2019.FileDownloader.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("com.zalvorio.musikdj2019.extra.FROM_URI");
                if (file != null && file.length() > 0
                        && (is_current || isPending(file) || cache.isDownloaded(file)))
                {
                    if (is_current || cache.isDownloaded(file)) {
                        cache.setState(file, CacheItem.State.ERROR);
                    }

                    String message = intent.getStringExtra("com.zalvorio.musikdj2019.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(file, message);
                    } else {
                        broadcastError();
                    }

                    if (is_current || isPending(file))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(file);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. A reply whose filename differs from saveFilename is
     * ignored, for example a late reply from a save that a newer one replaced. Each matching reply
     * clears saveFilename and then starts any load waiting in queuedFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalvorio.musikdj2019.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.zalvorio.musikdj2019.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    // Moving lastSaveTime to the start of this save makes isChangedSinceSave false
                    // unless a status change came after the save started.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // Clearing the name lets startSaver accept a later save under the same
                    // filename.
                    saveFilename = "";
                    // The waiting load starts only now, after the save of the outgoing cache has
                    // finished one way or another.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.zalvorio.musikdj2019.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // A cancelled save leaves lastSaveTime unchanged, so the next saveCurrent still
                // sees the changes as unsaved.
                String filename = intent.getStringExtra("com.zalvorio.musikdj2019.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    broadcastCancelled(filename);
                    saveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.zalvorio.musikdj2019.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.zalvorio.musikdj2019.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    // The error is broadcast without a filename, and lastSaveTime stays where it
                    // was.
                    broadcastError();
                    saveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. These are either plain loads for the current file, or
     * MERGE_AND_DELETE loads started by loadAndMerge.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalvorio.musikdj2019.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.zalvorio.musikdj2019.extra.FILENAME");
                // A reply with no filename is dropped before either path runs.
                if (filename == null || filename.length() == 0) {
                    return;
                }
                // On the merge path, the map registered under the loaded filename absorbs the
                // current cache and then becomes the current cache. The loaded file is then
                // deleted and marked not found, so it is merged only once. This path never reads
                // or clears loadFilename.
                if (intent.getBooleanExtra("com.zalvorio.musikdj2019.extra.MERGE_AND_DELETE", false)) {
                    boolean deleted = false;
                    if (filename.length() > 0 && ! filename.equals(currentFilename)) {
                        // If no map is registered under that name, nothing changes and no LOADED
                        // broadcast is sent.
                        AudioCacheMap loaded = getCache(filename);
                        if (loaded != null) {
                            // Merge information into the current cache,
                            // and if there is a file, schedule its deletion.
                            if (loaded != null) {
                                // The adopted map gets this service's listeners, so its deletes
                                // and status changes are reported here.
                                loaded.deleteListener = deleteCallback;
                                loaded.statusListener = cacheStatusListener;
                                if (loaded != cache && cache != null) {
                                    // The merge goes into the loaded map: current items are merged
                                    // into it, and it then replaces cache and is registered under
                                    // currentFilename.
                                    loaded.mergeFrom(cache);
                                }
                                cache = loaded;
                                registerCache(currentFilename, cache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The file is deleted in the background.
                            File cache_file = getFileStreamPath(filename);
                            String file_path = cache_file.getAbsolutePath();
                            if (cache_file.exists()) {
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        // Nothing to report once the merged file is gone.
                                    }
                                }).execute(file_path);
                            }
                            // The not-found flag makes loadAndMerge skip this name from now on,
                            // and the registry entry for the old name is removed.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && audioCacheMaps != null) {
                                audioCacheMaps.remove(filename);
                            }
                            deleted = true;
                        }
                    }
                    if (deleted) {
                        // The timestamp makes the merged result count as unsaved, so the next
                        // saveCurrent writes it under currentFilename.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFilename)) {
                    // Adopts the map registered under this name and merges the previous in-memory
                    // map into it when they differ. If the name is not registered, setCurrentFile
                    // makes a new map and calls loadFile. That call is skipped while loadFilename
                    // still holds this name, because loadFilename is cleared only further down.
                    setCurrentFile(filename, true);
                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }
                    // Loaded content counts as a change, so the next saveCurrent writes it.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadFilename = "";
                }
            }
            else if ("com.zalvorio.musikdj2019.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.zalvorio.musikdj2019.extra.FILENAME");
                if (filename != null && filename.equals(loadFilename)) {
                    broadcastCancelled(filename);
                    loadFilename = "";
                }
            }
            else if ("com.zalvorio.musikdj2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.zalvorio.musikdj2019.extra.FILENAME");
                // A missing file on the merge path is only remembered, with no broadcast. On the
                // plain path it is reported as an error when it matches the load in flight.
                if (intent.getBooleanExtra("com.zalvorio.musikdj2019.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            }
            else if ("com.zalvorio.musikdj2019.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.zalvorio.musikdj2019.extra.FILENAME");
                // Merge loads fail silently. A plain load that matches loadFilename sends the
                // generic error.
                if (! intent.getBooleanExtra("com.zalvorio.musikdj2019.extra.MERGE_AND_DELETE", false)
                    && filename != null && filename.equals(loadFilename)) {
                    broadcastError();
                    loadFilename = "";
                }
            }
        }
    }

    /**
     * Creates the set on first use, pairing with the null-when-empty rule of pendingDownloads.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns false for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Handles replies from AudioCacheUpdater, which is started for downloads that belong to
     * another cache file. Replies are keyed by KEY, the source address. A SAVED reply always
     * reports DOWNLOADED. Any reply frees a foreground slot only when the key is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalvorio.musikdj2019.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String from = intent.getStringExtra ("com.zalvorio.musikdj2019.extra.KEY");
                if (from != null && from.length() > 0)
                {
                    String to = intent.getStringExtra("com.zalvorio.musikdj2019.extra.PATH");

                    if (intent.getBooleanExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay_intent = intent.getParcelableExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null) {
                            try {
                                autoplay_intent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // The autoplay target no longer accepts intents.
                            }
                        }
                    }

                    // isPending returning true implies that pendingDownloads is not null, so the
                    // removal below needs no separate check.
                    if (isPending(from))
                    {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(from, to);

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // A key that is not pending is still reported to listeners, but the
                        // counter is not touched.
                        broadcastDownloaded(from, to);
                    }
                }
            }
            else if ("com.zalvorio.musikdj2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String from = intent.getStringExtra("com.zalvorio.musikdj2019.extra.KEY");
                // Cancelled and failed updates matter only for pending keys. They release the slot
                // without sending any broadcast.
                if (from != null && from.length() > 0 && isPending(from))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.zalvorio.musikdj2019.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String from = intent.getStringExtra("com.zalvorio.musikdj2019.extra.KEY");
                if (from != null && from.length() > 0 && isPending(from))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Capacity argument passed to every new AudioCacheMap; its unit is defined by AudioCacheMap.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Ignores a null or empty name. A null cache removes the entry, and any other cache replaces
     * the entry stored under that name.
     */
    public static void registerCache(String from, AudioCacheMap cache)
    {
        if (from != null && from.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap();
            }
            if (audioCacheMaps != null) {
                if (cache != null) {
                    audioCacheMaps.put(from, cache);
                } else {
                    audioCacheMaps.remove(from);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when the name is
     * not registered.
     */
    public static AudioCacheMap getCache(String from)
    {
        return from != null && from.length() > 0 && audioCacheMaps != null ? audioCacheMaps.get(from) : null;
    }

    /**
     * Attached to every map made current. Each status change stamps lastChangeTime so that
     * isChangedSinceSave notices it, sends STATUS_CHANGE with the enum name, and is then passed on
     * to statusListener.
     */
    private AdHolder.StatusListener cacheStatusListener = new AdHolder.StatusListener() {
        @Override
        public final void onStatusChanged(String from, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(from, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(from, state);
            }
        }
    };

    @Override
    public final boolean startDownload(String from)
    {
        // A plain download: an existing cached file is reused, and nothing is autoplayed.
        return download(from, false, false, null);
    }

    @Override
    public final void cancelDownload(final String from)
    {
        // Sends CANCEL only for items that are QUEUED or DOWNLOADING, tagged with the current
        // cache file. The state changes only when the downloader's CANCELLED broadcast arrives at
        // FileDownloaderReceiver.
        if (cache != null) {
            if (from != null && from.length() > 0) {
                CacheItem.State state = cache.getState(from);
                if (state == CacheItem.State.QUEUED
                        || state == CacheItem.State.DOWNLOADING) {
                    Intent intent = new Intent(
                            "com.zalvorio.musikdj2019.FileDownloader.action.CANCEL",
                            null,
                            getApplicationContext(),
                            FileDownloader.class
                    );
                    intent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", from);
                    intent.putExtra("com.zalvorio.musikdj2019.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.zalvorio.musikdj2019.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     Delete the given URL's cached file.
      */
    @Override
    public final boolean deleteCached(final String from)
    {
        // Returns true once the item is found in the cache while NetworkUtils.isOnline() is true.
        // This holds even when the path is empty or the background delete later fails. If that
        // check returns false, nothing is changed and false is returned.
        boolean result = false;
        if (cache != null && from != null && from.length() > 0)
        {
            if (NetworkUtils.isOnline())
            {
                if (cache.isInCache(from))
                {
                    result = true;
                    String path = cache.getFilePath(from);
                    if (path != null && path.length() > 0)
                    {
                        File file = new File(path);
                        if (file.exists())
                        {
                            // Delete the file in the background.
                            new FileDeleter(new FileDeleter.DeleteCallback()
                            {
                                @Override
                                public final void onDeleted(boolean success)
                                {
                                    if (success)
                                    {
                                        cache.setFlag(from, false);
                                        cache.setState(from, CacheItem.State.READY);
                                        broadcastDeleted(from, path);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else
                        {
                            // The file is already gone, so the entry is reset at once and no
                            // DELETED broadcast is sent.
                            cache.setFlag(from, false);
                            cache.setState(from, CacheItem.State.READY);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final CacheItem getItem(String from)
    {
        // These AdHolder getters and setters pass straight to the current map. When cache is null,
        // as it is after onDestroy, getters return empty defaults and setters do nothing.
        return cache != null ? cache.getItem(from) : CacheItem.empty();
    }

    @Override
    public final boolean isDownloaded(String from)
    {
        return cache != null ? cache.isDownloaded(from) : false;
    }

    @Override
    public final boolean isInCache(String from)
    {
        return cache != null ? cache.isInCache(from) : false;
    }

    @Override
    public final String getCacheDirectory()
    {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final String getFilePath(String from)
    {
        return cache != null ? cache.getFilePath(from) : "";
    }

    @Override
    public final String getPartialPath(String from) {
        return cache != null ? cache.getPartialPath(from) : "";
    }

    @Override
    public final void setItemSize(String from, int bytes)
    {
        if (cache != null) {
            cache.setSize(from, bytes);
        }
    }

    @Override
    public final void setItemFlag(String from, boolean flag)
    {
        if (cache != null) {
            cache.setFlag(from, flag);
        }
    }

    @Override
    public final void setItemStatus(String from, CacheItem.State state)
    {
        if (cache != null) {
            cache.setState(from, state);
        }
    }

    @Override
    public final void setItemSizeAndState(String from, int bytes, CacheItem.State state)
    {
        if (cache != null) {
            cache.setSizeAndState(from, bytes, state);
        }
    }

    void broadcastDownloading(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.musikdj2019.AudioCache.broadcast.DOWNLOADING");
        // An intent matches a filter only when every one of its categories is in that filter, so
        // any listener for these broadcasts must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", from);
        intent.putExtra("com.zalvorio.musikdj2019.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.musikdj2019.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", from);
        intent.putExtra("com.zalvorio.musikdj2019.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastStatusChange(String from, CacheItem.State status)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.musikdj2019.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name string, so a listener can rebuild it with valueOf.
        intent.putExtra("com.zalvorio.musikdj2019.extra.STATUS", status.name());
        intent.putExtra("com.zalvorio.musikdj2019.extra.FILE", from);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() when the file already exists and the download is skipped.
     */
    private void broadcastAlreadyInCache(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.musikdj2019.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", from);
        intent.putExtra("com.zalvorio.musikdj2019.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.musikdj2019.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", from);
        intent.putExtra("com.zalvorio.musikdj2019.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.musikdj2019.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvorio.musikdj2019.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.musikdj2019.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvorio.musikdj2019.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.musikdj2019.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvorio.musikdj2019.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * All three error helpers send the same action. Listeners tell them apart by the FILE extra,
     * which is empty here, and by whether ERROR_MESSAGE is present.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.musikdj2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvorio.musikdj2019.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.musikdj2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvorio.musikdj2019.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String file, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalvorio.musikdj2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvorio.musikdj2019.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.zalvorio.musikdj2019.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder that wraps this instance.
        IBinder result = new ServiceBinder<AudioCacheService>(this);
        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any receiver is registered below.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8 on. The id "audio_cache" must match the
        // one passed to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map. This replaces it only when it is null or the
        // shared EMPTY map, and then attaches the status listener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
        }
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zalvorio.musikdj2019.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalvorio.musikdj2019.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zalvorio.musikdj2019.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalvorio.musikdj2019.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalvorio.musikdj2019.FileDownloader.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT so that it matches the category the sending
            // components add to their broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zalvorio.musikdj2019.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zalvorio.musikdj2019.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zalvorio.musikdj2019.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight save and load names start as empty strings once their receivers
                // are live.
                saveFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvorio.musikdj2019.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zalvorio.musikdj2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zalvorio.musikdj2019.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zalvorio.musikdj2019.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zalvorio.musikdj2019.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zalvorio.musikdj2019.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zalvorio.musikdj2019.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no reply reaches this instance after it is
        // destroyed. For the same reason, the saver's reply to the save started below is not
        // handled here.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cache is still set. saveCurrent hands the current map to startSaver,
        // which registers it under currentFilename and starts the saver.
        saveCurrent();

        if (cache != null)
        {
            // The map may stay in the static registry, so its listeners are cleared and it no
            // longer calls back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // Skips an empty name, a null map, or a save already in flight under the same name. A
        // different name replaces saveFilename, so replies from the older save are then ignored.
        if (filename != null && filename.length() > 0 && cache != null && ! filename.equals(saveFilename)) {
            Intent cacheSaveIntent = new Intent(
                    AudioCacheService.this,
                    AudioCacheSaver.class
            );

            // The map is registered under the filename before the saver starts, so it can be found
            // in the shared registry by that name.
            registerCache(filename, cache);

            cacheSaveIntent.putExtra("com.zalvorio.musikdj2019.extra.FILENAME", filename);
            saveFilename = filename;
            // Stamped as the save starts. When the matching SAVED reply arrives it becomes
            // lastSaveTime, so changes made while the save ran stay unsaved.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, cacheSaveIntent);
        }
    }

    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action string. START and SET_ITEM do nothing beyond making sure the
        // service is running.
        String action = intent.getAction();

        if (action.equals("com.zalvorio.musikdj2019.AudioCache.action.START"))
        {
            // Nothing.
        }
        else if (action.equals("com.zalvorio.musikdj2019.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.zalvorio.musikdj2019.extra.FILENAME");
            // A missing or empty filename falls back to currentFilename. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change came after the last
            // confirmed save.
            boolean cond = intent.getBooleanExtra("com.zalvorio.musikdj2019.extra.ONLY_IF_CHANGED", false);
            if (cond == false || isChangedSinceSave()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.zalvorio.musikdj2019.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.zalvorio.musikdj2019.extra.FILENAME");
            // Same fallback as for saving. loadFile ignores an empty name or a load already in
            // flight under that name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadFile(filename);
        }
        else if (action.equals("com.zalvorio.musikdj2019.AudioCache.action.SET_ITEM"))
        {
            // Nothing.
        }
        else if (action.equals("com.zalvorio.musikdj2019.AudioCache.action.DOWNLOAD"))
        {
            String from = intent.getStringExtra("com.zalvorio.musikdj2019.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zalvorio.musikdj2019.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = (PendingIntent) intent.getParcelableExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY_INTENT");
            boolean success = download(from, overwrite, autoplay, autoplay_intent);
        }
        else if (action.equals("com.zalvorio.musikdj2019.AudioCache.action.DELETE"))
        {
            final String from = intent.getStringExtra("com.zalvorio.musikdj2019.extra.FROM_URI");
            boolean success = deleteCached(from);
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // start requests are still waiting.
        return START_NOT_STICKY;
    }

    /**
     Request a new item if necessary. This only starts the download: it
     does not wait for its completion.

      @param from Web address of the item to download.

      @return true The download is in progress, had already been started,
     or the file is already in the cache.

      @return false There is no cache, no address, or no network.
     */
    @Override
    public final boolean download(final String from, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        // A key that is already pending returns true before any state change, so repeating a
        // request never adds a second foreground slot.
        if (isPending(from))
        {
            return true;
        }

        // The notification is built up front but is shown only if a download actually starts.
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cache != null)
        {
            if (from != null && from.length() > 0)
            {
                // Unless overwrite is set, an item that is in the cache and whose file still
                // exists is reused. It is marked READY, reported as ALREADY_IN_CACHE, autoplayed
                // if asked, and true is returned without any network check. If the file is
                // missing, a new download starts.
                if (! overwrite && cache.isInCache(from))
                {
                    String path = cache.getFilePath(from);
                    java.io.File f = new java.io.File(path);
                    if (f.exists())
                    {
                        cache.setState(from, CacheItem.State.READY);

                        broadcastAlreadyInCache(from, path);
                        if (autoplay && autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // The autoplay target no longer accepts intents.
                            }
                        }
                        return true;
                    }
                }
                // When NetworkUtils.isOnline() returns false, the item's state is left as it was
                // and false is returned.
                if (NetworkUtils.isOnline())
                {
                    cache.setState(from, CacheItem.State.QUEUED);
                    // The cache directory is created if needed, and the temporary path is stored
                    // on the item before the downloader starts.
                    new java.io.File(cache.getDirectory()).mkdirs();
                    String temp = cache.getTempPath(from);
                    cache.setTempPath(from, temp);
                    Intent intent = new Intent(
                            AudioCacheService.this,
                            FileDownloader.class
                    );
                    intent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", from);
                    intent.putExtra("com.zalvorio.musikdj2019.extra.TO_PATH", cache.getFilePath(from));
                    intent.putExtra("com.zalvorio.musikdj2019.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY", autoplay);
                    // The current cache filename tags the download, so later broadcasts can be
                    // matched against currentFilename even after a switch.
                    intent.putExtra("com.zalvorio.musikdj2019.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.zalvorio.musikdj2019.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.zalvorio.musikdj2019.extra.OVERWRITE", false);

                    ArrayList<String> unaccepted = new ArrayList();
                    unaccepted.add("text/html");
                    intent.putStringArrayListExtra("com.zalvorio.musikdj2019.extra.UNACCEPTABLE_MIME_TYPES", unaccepted);

                    // Every download started here raises activeDownloads by one and puts the
                    // service in the foreground.
                    showForegroundNotification(notification);
                    startService(intent);

                    // The key is recorded as pending so that the finishing broadcast frees the
                    // slot that showForegroundNotification took.
                    addPending(from);

                    return true;
                }
            }
        }
        return false;
    }

    private void saveAndQueue()
    {
        // Registers the current map under its own name and saves it before the service moves to
        // another file.
        String filename = currentFilename;

        registerCache(filename, cache);
        saveFile(filename);
   }

    /**
     Load or create a different cache by filename.
     */
    @Override
    public final void switchFile(String filename)
    {
        // Does nothing for an empty name or the current name. With no current name, the map for
        // the new file is adopted and the previous in-memory map is merged into it. Otherwise the
        // old file is saved first and the new one is adopted without merging. With cache null, it
        // goes straight to setCurrentFile without merging.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    saveAndQueue();
                } else {
                    setCurrentFile(filename, true);
                    return;
                }
            }
            setCurrentFile(filename, false);
        }
    }

    private void showForegroundNotification(Notification notification) {
        // Every increment here is matched by one decrement in a receiver when the download ends.
        // Progress updates post under the same notification id.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static, so it takes a Context. The flag it sets is read back by isNotFound.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // For example, filename "old.cache" is stored under
            // the key "notfound_old.cache". apply() writes asynchronously.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    String nf = "notfound_" + filename;
                    prefsEditor.putBoolean(nf, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /** Makes the named cache current, creating and loading it if it is not registered yet. */
    private void setCurrentFile(String filename, boolean load) {
        // The registry is checked first. A registered map is adopted, and its listeners are
        // rebound to this service.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            AudioCacheMap oldCache = cache;
            // An unregistered name gets a new map. When load is set, the old map's items are
            // merged into it. It is registered under the name before loadFile starts reading that
            // file.
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
            cache.statusListener = cacheStatusListener;
            if (load && oldCache != null) {
                cache.mergeFrom(oldCache);
            }
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = cacheStatusListener;
            if (load && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // Set at once, before any loader reply can arrive, so the LOADED handler sees the new name
        // as current.
        currentFilename = filename;
    }

    private static boolean isNotFound(Context context, String filename) {
        boolean nf = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + filename;
                // Missing names read as false, so every file starts out as eligible for
                // loadAndMerge.
                nf = prefs.getBoolean(key, false);
            }
        }
        return nf;
    }

    public final void loadAndMerge(String filename) {
        // Known-missing files and the current file are skipped. The load is tagged
        // MERGE_AND_DELETE, so its reply takes the merge path, and loadFilename is left alone, so
        // it does not block plain loads.
        if (filename.length() > 0 && ! isNotFound(this, filename)) {
            if (! filename.equals(currentFilename)) {
                Intent intent = new Intent(
                        AudioCacheService.this,
                        AudioCacheLoader.class
                );
                intent.putExtra("com.zalvorio.musikdj2019.extra.FILENAME", filename);
                intent.putExtra("com.zalvorio.musikdj2019.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    private void saveCurrent() {
        // With no change since the last confirmed save, nothing is written. An empty
        // currentFilename is ignored by startSaver.
        if (isChangedSinceSave()) {
            long curtime = System.currentTimeMillis();
            saveFile(currentFilename);
        }
    }

    final void loadFile(String filename) {
        // Ignores an empty name or a repeat of the load in flight. loadFilename is set before the
        // loader starts, so its reply can be matched.
        if (filename != null && filename.length() > 0 && ! filename.equals(loadFilename)) {
            Intent intent = new Intent(
                    AudioCacheService.this,
                    AudioCacheLoader.class
            );
            intent.putExtra("com.zalvorio.musikdj2019.extra.FILENAME", filename);

            loadFilename = filename;
            startService(intent);
            // A load started directly for the queued name also removes it from the queue, so it is
            // not loaded twice.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * For example, with a change at time 1000 and a save started at 1005 and confirmed,
     * lastSaveTime becomes 1005 and this returns false. A later change at 1010 makes it true
     * again.
     */
    private boolean isChangedSinceSave() {
        // Both times come from System.currentTimeMillis(). A change in the same millisecond as the
        // start of the last acknowledged save counts as already saved.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Created once on the "audio_cache" channel as an ongoing service notification.
        // setOnlyAlertOnce keeps repeated progress updates from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false) ;
        }
        return notificationBuilder;
    }
}
