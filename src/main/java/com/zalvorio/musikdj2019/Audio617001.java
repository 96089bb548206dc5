/*
 * Shows a list of audio tracks with transport, shuffle and repeat controls. Playback runs through
 * a bound AudioService, and a bound AudioCacheService tracks downloaded copies. The playlist is
 * either built at once from resource arrays or, when expandable, requested from
 * Audio617001_PlaylistManager; that manager's LOADED or EXPANDED broadcasts hand the result over
 * through its static loaded-playlist slot. onStart binds both services and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters. A long press on a row offers
 * track info (managed dialogs 3 for progress and 2 for the result), setting the track as a sound
 * behind a permission chain, and sharing.
 */
package com.zalvorio.musikdj2019;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio617001 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuCreator {
    /**
     * Starts at -1, meaning no colour chosen yet; onCreate replaces -1 with
     * ThemeColors.getDefault, and the value is used only to name a fallback when a share message
     * comes out empty.
     */
    int themeColor = -1;
    /**
     * Carry a sound request across the permission dialogs and the Settings round trip, with -1
     * meaning nothing pending. The request code 1, 2 or 3 selects ringtone, notification or alarm,
     * and pendingSoundType receives the track position that onContextItemSelected passes in, not a
     * RingtoneManager type.
     */
    private int pendingRequestCode = -1, pendingSoundType = -1;
    /**
     * Overwritten in every onStart from PodcastPreferences, so this initial value only lasts until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is kept and reused by showToast, which changes its text with setText instead
     * of building a new Toast per message.
     */
    private Toast toast = null;
    /**
     * Starting values that stay until applyColorTheme resolves real colours; onCreate calls
     * applyColorTheme(-1) so the controls are tinted before any icon update reads these fields.
     */
    private int primaryColor = -536870913, accentColor = -536870913;
    private int toolbarBackgroundColor;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    /**
     * serviceBound follows the audio connection callbacks, while bindRequested marks that
     * bindService was issued even if no connection has answered yet; onStart checks both to avoid
     * a second bind, and onStop uses bindRequested to unbind a bind still in flight.
     */
    private boolean serviceBound = false, bindRequested = false, cacheServiceBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Gate which context-menu entries are added and whether the share action is pinned to the
     * toolbar; each is also checked again when the matching entry is selected.
     */
    private boolean canSetRingtone = true, canSetNotificationSound = true,
            canSetAlarmSound = true, canShare = true, shareInMenu = true;
    private static boolean playerIntentsEnabled = true;
    /**
     * Created while the activity instance is constructed on the main thread, so runnables posted
     * here run on the UI thread; background track-info callbacks use it to touch views and
     * dialogs.
     */
    private final Handler uiHandler = new Handler();
    private CacheSyncTask cacheSyncTask;
    /**
     * Flipped on each textBlinker tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    private int displayRotation = -1;
    /**
     * Track index requested through the launching intent's AutoPlayTrack extra, -1 meaning none;
     * it is consumed and reset either when the service connects or in refreshTrackList, whichever
     * finds both playlist and service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Text and scroll state for the track-info dialog (id 2); onSaveInstanceState stores them and
     * onCreate restores them, so a rotation redisplays the same content.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) shows; if it survives
     * a restore, onCreate asks for a playlist load with a maximum age of 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch, kept so cancelling dialog 3 or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewStatus against a stream's uri: a live stream whose uri equals this value
     * gets an empty result instead of a new StreamInfoTask.
     */
    volatile String lastBadHtml;
    /**
     * Mirrors the text last given to setTrackTitle, even when the title view was not found, so
     * restoring state and the no-track comparisons can rely on it.
     */
    private String statusText;
    /**
     * playlistExpandable means the playlist comes from the playlist manager service rather than
     * straight from the resource arrays; autoPlayPending asks for track 0 to be played once both
     * playlist and service are ready.
     */
    private boolean playlistExpandable, autoPlayPending;
    /**
     * Set when the activity retains state across a configuration change and cleared in onPause.
     */
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady records a refresh-progress request made before the options menu existed,
     * and onCreateOptionsMenu carries it out; refreshNeeded decides whether the refresh item stays
     * in the menu at all.
     */
    private boolean progressWhenReady, refreshNeeded;
    private Playlist playlist;
    private TextView totalTimeView, currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdHolder pendingLoadTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog to fill the text and by
     * onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;

    /**
     * On connect the service is taken from the binder, and the activity either adopts the
     * service's playlist, hands its own to the service, or leaves the service alone. Any pending
     * auto-play is then started and the shuffle and repeat icons refreshed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The reference's get() result is checked for null below; updatePlayerUi copes with a
            // null service by showing the stopped state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                // Resuming the screen while this playlist is paused in the service makes the
                // current time blink, as a live Paused broadcast would.
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (textBlinker != null) {
                        textBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Adopt the service's playlist if it is the same one.
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that is a different list is neither adopted nor
                // replaced, so the service keeps playing it; only a null or empty service playlist
                // receives the activity's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    // The retry count is reset and auto-play turned off, so handing over the list
                    // does not by itself start playback.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over autoPlayPending; both are
                // cleared here, so each request plays at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are drawn from the stored modes, which may differ from the adopted service
            // playlist's own fields.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The bound cache service is told which cache file to use and then asked to load and
            // merge this activity's own cache file; both calls repeat on every reconnect.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Set the cache data filenames.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio617001_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropped with the connection, since it belonged to the cache service that went away.
            pendingLoadTask = null;
        }
    };

    /**
     * Builds the share text: the title, followed in parentheses by whichever of album, artist and
     * year are non-empty, joined by ", ". For a title "Song" with empty album, artist "A" and year
     * "1999", this gives "Song (A, 1999)". A stream then has a space and its uri appended. With no
     * title, the uri alone is used, and with neither the empty string goes into the listening_to
     * format.
     */
    private String describeTrack(AudioItem ai) {
        String s = "";

        if (ai != null) {
            String title = ai.title;

            if (title != null && title.length() > 0) {
                String album = ai.album, artist = ai.artist, year = ai.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of album, artist or year is
                // present, so a bare title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }

                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }

                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The title is non-empty on this branch, so a stream always gets a space before
                // its uri.
                if (ai.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += ai.uri;
                }

                s = title;

            } else {
                String uri = ai.uri;

                if (uri != null && uri.length() > 0) {
                    s = ai.uri;
                }
            }
        }

        // Every path, including a null item, passes through the listening_to format string.
        return getString(R.string.listening_to, s);
    }

    /**
     * The first argument is a playlist index, not a RingtoneManager type. Each failed check (no
     * mounted storage, no playlist, bad index, live stream, ringtone on a device without
     * telephony) shows a toast and stops. Otherwise the item, the playlist folder and the type go
     * to SetRingtoneService, whose RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
     */
    private void setAsSound(int item, int soundType) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;

            if (playlist != null) {
                AudioItem ai = (playlist.isValidIndex(item) ? playlist.getItem(item) : null);

                if (ai != null) {
                    // A live stream has no finite file to install, so every sound type is refused
                    // for it and the toast names the type through getSoundTypeName.
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();

                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // still go ahead on such devices.
                        if (!isCellularCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();

                        } else {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request before any check, so the dialog callbacks and onRequestPermissionsResult
     * can recover it. The second argument receives a track position from the context menu and is
     * passed on as setAsSound's index. With storage permission already granted, it dispatches at
     * once and clears the pending state; otherwise it asks, with a rationale dialog first if the
     * platform wants one.
     */
    private void saveSoundWithPermission(int requestCode, int soundType) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = soundType;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request is only made after OK is pressed, using
            // the stored pendingRequestCode; Cancel or dismissing the dialog clears both pending
            // values, so a later grant cannot act on a stale request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio617001.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });

            } else {
                // Without a rationale the system dialog comes up directly, and its answer arrives
                // in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // For example, requestCode 2 with soundType 5 calls setAsSound(5, TYPE_NOTIFICATION),
            // installing track 5 as the notification sound. Any other code does nothing, but the
            // pending values are still cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the second
     * one triggers expandPlaylist.
     */
    private void refreshPlaylist(long maxAge) {
        Intent intent = new Intent("com.zalvorio.musikdj2019.Audio617001.PlaylistManager.action.LOAD", null, this,
                Audio617001_PlaylistManager.class);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", "Audio617001_playlist.json");
        // onCreate passes 0 when a track-info dialog is showing or being fetched and 86400000 (one
        // day) otherwise; onRestart passes one day.
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the service's playback state. doInBackground returns whether any record changed, and
     * onPostExecute then refreshes the list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and bound services the task reads; the task reads those
         * fields directly from its background thread.
         */
        Audio617001 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Nothing is checked without both a playlist and a bound cache service, and the result
            // is then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Off Wi-Fi, every found check below is false. Cached items are then marked
                // uncached and DOWNLOADED records are reset to NONE.
                boolean onWifi = NetworkUtils.isWifi();
                // Being online, on Wi-Fi or not, is enough to retry queued downloads; only the
                // file-existence checks depend on Wi-Fi.
                boolean okayToDownload = NetworkUtils.isOnline();

                if (activity.audioService != null) {
                    // playing is true only when the service holds this same playlist; otherwise
                    // the current item is AudioItem.empty() and is used only as the comparison
                    // value for isCurrent.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Captured once before the loop, so a track change during the pass is not seen
                    // until the next run.
                    AudioItem currentItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();

                    // Stops at the next item once cancelled; records already changed stay changed.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Only items the cache service reports as downloaded have their flags
                            // and states reconciled, but the playing-state block below runs for
                            // every item.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // An item flagged cached whose file cannot be confirmed (missing
                                // filename, file absent, or not on Wi-Fi) has its cached flag
                                // cleared.
                                if (cacheItem.cached) {
                                    // The cached file is missing, so update the cache data.
                                    boolean found = (onWifi &&
                                            activity.audioCacheService != null &&
                                            cacheItem.filename != null &&
                                            cacheItem.filename.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists());

                                    if (!found) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }

                                } else {
                                    // A DOWNLOADED record not yet flagged cached is settled both
                                    // ways: a confirmed file sets the flag, and anything else
                                    // resets the state to NONE. Either way the list is marked
                                    // changed.
                                    if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                        // The status is marked 'downloaded', so check that the file
                                        // is really there and update the cache data.
                                        boolean found = (onWifi &&
                                                activity.audioCacheService != null &&
                                                cacheItem.filename != null &&
                                                cacheItem.filename.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists());

                                        if (found) {
                                            activity.audioCacheService.setItemFlag(uri, true);

                                        } else {
                                            activity.audioCacheService.setItemStatus(uri,
                                                    CacheItem.State.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // Read from the CacheItem fetched before the updates above.
                                CacheItem.State stateInCache = cacheItem.state;

                                // A queued, downloadable, non-live item gets its download
                                // restarted; this does not set changed, so the list is not redrawn
                                // for it.
                                if (okayToDownload && stateInCache == CacheItem.State.QUEUED) {
                                    // Try downloading the queued item again.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }

                                } else if (stateInCache == CacheItem.State.PLAYING ||
                                        stateInCache == CacheItem.State.STREAMING) {
                                    // A record still showing PLAYING or STREAMING for a track that
                                    // is no longer current, or while another playlist plays, is
                                    // reset to STOPPED so the row stops showing a playing icon.
                                    if (!playing || !isCurrent) {
                                        // Not playing, so don't show a 'playing' icon.
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.State.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's state is taken from the service: STREAMING or
                            // PLAYING while it plays, and PAUSED while paused. A stopped service
                            // leaves the record as it was.
                            if (playing && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.State.STREAMING);

                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.State.PLAYING);
                                    }

                                    changed = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a bound audio service, only the file checks run; queued downloads
                    // are not retried and playing states are not touched.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            // Same file reconciliation as the branch with a service, without the
                            // playback-state step.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean found = (onWifi &&
                                            activity.audioCacheService != null &&
                                            cacheItem.filename != null &&
                                            cacheItem.filename.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists());

                                    if (!found) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean found = (onWifi &&
                                            activity.audioCacheService != null &&
                                            cacheItem.filename != null &&
                                            cacheItem.filename.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists());

                                    if (found) {
                                        activity.audioCacheService.setItemFlag(uri, true);

                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.State.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the UI thread; the adapter is redrawn only when the pass changed something
            // and was not cancelled.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Left empty, so a cancelled pass never touches the list.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Each tick toggles the current-time label between visible and invisible. It is started when
     * playback pauses and stopped by resetTimeBlink, which also leaves the label visible.
     */
    private BlinkController textBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to a ParentChecker shared by every instance of this activity, queried with the
        // key "material".
        return sharedState.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so the answer it holds is shared across recreations of this activity.
     */
    private static AndromoActivity.ParentChecker sharedState = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Moves the seek bar and current-time label to the service's position and reposts itself every
     * 1000 ms for as long as the service reports playing. updatePlayerUi starts the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio617001.this.seekBar;

                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();

                    // A position of -1 is still written to the seek bar, but the label shows
                    // "0:00" instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));

                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // The repeat is posted on the seek bar; once playback is no longer playing,
                    // the chain ends after this run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The view is looked up once and cached; if the layout lacks it, the text is dropped and the
     * lookup is retried on the next call.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Shuffle and repeat modes are stored here under PLAYLIST_MODE and REPEAT_MODE in a named
     * file, which is separate from the per-activity preferences used for the scroll position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.zalvorio.musikdj2019.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Falls back to SEQUENTIAL when nothing is stored; a stored string that is not a ShuffleMode
     * constant name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        return (preferences != null ?
                Playlist.ShuffleMode.valueOf(
                        preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null);
    }

    /**
     * The stored preference wins; the playlist's mode, then the service's, then SEQUENTIAL are
     * used only when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        // loadShuffleMode returns null only when getAppPreferences does.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;

            } else if (audioService != null) {
                mode = audioService.getShuffleMode();

            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Falls back to OFF when nothing is stored; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        return (preferences != null ?
                Playlist.RepeatMode.valueOf(
                        preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null);
    }

    /**
     * Same order as getShuffleMode: preference first, then playlist, service, and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;

            } else if (audioService != null) {
                mode = audioService.getRepeatMode();

            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, defaulting to 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first completely visible row, plus the playlist's player state and current index,
     * using a synchronous commit.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // When no row is fully visible, for example when one tall row fills the screen, 0 is
            // saved instead of NO_POSITION.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * True only when the service exists, the playlist exists and the service holds this same
     * playlist; most controls send commands to the service only in that case.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio617001_activity_title);
    }

    /**
     * From API 23 (M) the system must grant write-settings access before a ringtone can be
     * changed; older versions need no grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Stores the request, then explains it in a dialog. OK opens the system screen that manages
     * write-settings access for this package, with request code 50, and onActivityResult resumes
     * from there. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettings(final int requestCode, int soundType) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = soundType;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The data uri uses the package: scheme so the system screen opens
                                // on this app's own entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalvorio.musikdj2019"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * Applies the mode to the service, the activity's playlist, the icon and the stored
     * preference, in that order. The toast shows only for a non-empty text, and the options menu
     * passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // The icon is updated even without a service or playlist, so the control always shows the
        // chosen mode.
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, shuffling each when
     * the mode becomes SHUFFLE. It then updates the icon and stores the preference.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        // Both lists carry the mode separately, because the service may hold a different instance
        // or a different playlist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's list matches the activity's, the shuffle already done above
                // is relied on and no second shuffle runs.
                if (playlist == null || !servicePlaylist.matches(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour; any other mode
     * resets the drawable and uses the accent colour, so the tint marks whether shuffle is on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both with
     * the primary tint; OFF and anything else use the plain drawable with the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (mode) {
                // The switch reads mode directly, so a null mode would throw before any case runs.
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything onCreate reads back is stored here: the item being fetched, the last bad status,
     * the dialog flag and text, the refresh flags and the status line.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is showing; otherwise the last
        // recorded value is left unsaved here.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so that a refresh already in progress shows its progress again after recreation.
        outState.putBoolean("StartProgressWhenActionReady",
                progressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info and 3 shows progress while info is
     * fetched. Filling and starting work happen in onPrepareDialog, which runs on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Dialog 2 keeps the inflated trackInfoView, so later preparations fill the same
            // views; OK or cancel clears showingTrackInfo so a restore does not reopen it.
            case 2: {
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            // Dialog 3 is indeterminate, because none of the fetch tasks report progress here.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling dialog 3 cancels the fetch and removes the dialog, so the next
                // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling only dismisses the dialog and clears
                        // nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Called before each showing of a managed dialog. For dialog 2 it fills the sections from the
     * trackInfo fields. For dialog 3 it starts the background fetch for gettingTrackInfo, whose
     * result later removes dialog 3 and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        AudioItem item;

        switch (id) {
            case 2: {
                // With showingTrackInfo false, the views keep whatever text they held before.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View artistView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                    // Each of the five sections (artist, album, year, stream info, description)
                    // shows its heading, divider and text only for a non-empty value and is set to
                    // GONE otherwise; the three local variables are reused for each section.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // The variable names still say artist, but from here they hold the album
                    // views, and later the year, stream and description views.
                    view = trackInfoView.findViewById(R.id.album_heading);
                    artistView = trackInfoView.findViewById(R.id.album_line);
                    artistText = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoAlbum);
                            artistText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    artistView = trackInfoView.findViewById(R.id.year_line);
                    artistText = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoYear);
                            artistText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    artistView = trackInfoView.findViewById(R.id.shoutcast_line);
                    artistText = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoShoutcast);
                            artistText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    artistView = trackInfoView.findViewById(R.id.description_line);
                    artistText = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoDescription);
                            artistText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is restored only through the description
                            // section, so it is not applied when there is no description.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted instead of called now, so it runs on a later turn of the
                                // message loop after the text just set has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Chooses the fetch by item kind. A live stream gets a StreamInfoTask, unless its uri
            // equals lastBadHtml, in which case an empty result is shown at once. An asset gets an
            // AssetInfoTask on its file descriptor, and any other file a FileInfoTask on its uri.
            case 3: {
                item = gettingTrackInfo;

                if (item != null) {
                    final AudioItem requestedItem = item;

                    if (item.type.isLiveStream()) {
                        // isNewStatus is false for a null uri as well as for the last bad one, so
                        // neither starts a new request.
                        if (isNewStatus(item.uri)) {
                            gettingTrackInfo = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onDownloaded(DownloadResult result) {
                                    showTrackInfo(requestedItem, result);
                                }

                                // Errors are ignored here, so dialog 3 stays until the user
                                // cancels it.
                                @Override
                                public void onError(String html, int errorCode) {
                                }
                            });
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);

                        } else {
                            // Passing the shared DownloadResult.empty() instance makes
                            // showTrackInfo show only the title and description.
                            showTrackInfo(item, DownloadResult.empty());
                        }

                    } else {
                        // Non-stream items end in the InfoCallback below, which fills title,
                        // album, artist and year from the tags and leaves the stream section
                        // empty.
                        gettingTrackInfo = item;
                        InfoCallback listener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null result is treated as a TrackInfo with no tags.
                                TrackInfo tags = info != null ? info : new TrackInfo();
                                final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
                                // Cleared on the callback's own thread before the UI work is
                                // posted, so the fetch counts as finished even if the post is
                                // delayed.
                                gettingTrackInfo = null;
                                trackInfoTask = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            // The empty stream text hides the stream section for
                                            // file and asset tracks.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = requestedItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;

                            try {
                                String fileName = item.uri;
                                String path = fileName;

                                // The asset path is the playlist folder joined to the item uri;
                                // for example folder "music" and uri "a.mp3" open "music/a.mp3",
                                // and a null or empty folder opens the uri as given.
                                if (playlist.folder != null &&
                                        !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + fileName;
                                }

                                // openFd runs here on the UI thread; only the tag reading happens
                                // in the task.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetInfoTask.execute(afd);

                            } catch (IOException ie) {
                                // A missing or unreadable asset still ends the progress dialog,
                                // since showTrackInfo with an empty result shows the title and
                                // description.
                                ie.printStackTrace();

                                trackInfoTask = null;
                                this.gettingTrackInfo = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(requestedItem, DownloadResult.empty());
                                        }
                                    });
                                }
                            }

                        } else {
                            // The uri is handed to the task as is, and the task does the reading
                            // off the UI thread.
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(item.uri);
                        }
                    }

                } else {
                    // With no item to fetch, dialog 3 is removed through a post rather than inside
                    // onPrepareDialog.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * True for any non-null status except the one stored in lastBadHtml.
     */
    private boolean isNewStatus(String status) {
        return status != null && !status.equals(lastBadHtml);
    }

    /**
     * Null or empty text is ignored; otherwise the single Toast is created on first use and then
     * only has its text changed.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The order matters: the controls stub is inflated before any button lookup, saved state is
     * read before the playlist is chosen so the load's maximum age can depend on it, and the theme
     * is applied last so the inflated controls get tinted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio617001_activity_title);

        // The stub is replaced by the music_controls layout before play, pause and the other
        // buttons are looked up, since those views come from that layout.
        ViewStub viewStub = findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout file instead of being
            // given the stub's inflated id.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflated = viewStub.inflate();

            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields and also used by updatePlayPauseButtons, which looks
        // them up again if still null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler must exist in audio_main; unlike the other lookups, it is used without a
        // null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only replaced while it still holds -1.
        if (themeColor == -1) {
            themeColor = ThemeColors.getDefault(this);
        }

        boolean needToGetTrackInfo = false;

        // Restores the fields written by onSaveInstanceState; a restored fetch item sets
        // needToGetTrackInfo, which only shortens the playlist load's maximum age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The fetch itself is not restarted here; it starts again when dialog 3 is shown and
            // prepared.
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfo != null) {
                needToGetTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored status line is shown at once instead of waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so only the intent's explicit track can trigger auto-play
        // from here.
        autoPlayPending = false;

        // A load already running in the manager is left to finish and report through
        // PlaylistManagerReceiver. Otherwise an expandable playlist is requested from the manager,
        // and a fixed one is built from the resource arrays at once.
        if (!Audio617001_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio617001_track_types, R.array.Audio617001_track_files);

            if (this.playlistExpandable) {
                this.refreshNeeded = true;

                // Maximum age 0 while a track-info dialog is showing or a fetch is pending, and
                // 86400000 ms (one day) otherwise.
                long maxAge = (showingTrackInfo || needToGetTrackInfo ? 0L : 86400000L);
                refreshPlaylist(maxAge);

            } else {
                // The fixed playlist is built from the files, titles, descriptions and types
                // arrays and then shown through refreshTrackList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio617001/playlist_12";

                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Audio617001_track_files,
                        R.array.Audio617001_track_titles,
                        R.array.Audio617001_track_descriptions,
                        R.array.Audio617001_track_types);
                // The stored shuffle and repeat modes are applied before build, so the new
                // playlist starts in the user's last modes.
                loadedBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id.
                loadedBuilder.id = getClass().getName();
                this.playlist = loadedBuilder.build();

                refreshTrackList();
            }

        } else {
            // On a fresh start the expandable flag has to be worked out here, since no saved state
            // carries it; after recreation the restored value is kept.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio617001_track_types,
                                R.array.Audio617001_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // A running expansion shows the refresh progress, which is deferred until the menu
            // exists if necessary.
            if (Audio617001_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current rotation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar text colour is known yet, so applyColorTheme takes it from the
        // toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A background colour of -1 is ignored; otherwise the music controls bar takes the toolbar's
     * background, and the text colour is passed on to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int txtColor) {
        if (bgColor != -1) {
            toolbarBackgroundColor = bgColor;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyColorTheme(txtColor);
    }

    /**
     * Sets primaryColor from the given text colour, or from the toolbar theme's text colour when
     * given -1. accentColor starts equal to primaryColor and is replaced by the theme's secondary
     * colour when a toolbar theme exists. Transport buttons and time and title text get primary;
     * shuffle and repeat get accent.
     */
    private void applyColorTheme(int txtColor) {
        // With -1 and no toolbar theme attribute, primaryColor keeps its previous value.
        if (txtColor == -1) {
            int themeId =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
            }

        } else {
            primaryColor = txtColor;
        }

        // Without a toolbar theme, accent and primary are the same colour, so the shuffle and
        // repeat icons look the same whether on or off.
        accentColor = primaryColor;
        int themeId =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the accent tint here whatever their mode; updateShuffleIcon and
        // updateRepeatIcon set the primary tint again for active modes.
        imageView = findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * later, then restores the saved scroll position. When both playlist and service are present,
     * it also carries out any pending auto-play.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            // The adapter receives this activity as its click listener and context-menu creator.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio617001));

            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Runs after the adapter has its data, so the saved index refers to the rows now
            // present.
            restoreScrollPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());

                    // The condition reads as stopped, or paused on a different playlist. For
                    // example, with the service paused on this same playlist and autoPlayTrack 3,
                    // nothing plays, but the request is still cleared.
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !sameTrack) {
                        // Start playing
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;

                } else if (autoPlayPending) {
                    boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            audioService.isPaused() && !sameTrack) {
                        // Start playing
                        playTrack(0);
                    }
                }

                // Cleared whenever playlist and service are both present, whether or not a track
                // was started.
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True when no TelephonyManager is available, and otherwise when the phone type is anything
     * but NONE.
     */
    private boolean isCellularCapable() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A null manager is counted as capable, so devices without the service still offer the
        // ringtone entry.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the fully mounted state counts; a read-only mount is treated as no storage.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to their display names.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            // Any other type throws, so callers must pass one of the three constants.
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * statusText is set even when the view cannot be found, so later comparisons and the saved
     * state still see the text.
     */
    private void setTrackTitle(String text) {
        // Kept as a field because several other methods compare against it.
        this.statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Negative positions, such as a click the adapter could not place, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        // Anything at or above the list size is left to playTrack and the adapter.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id: 6 for
     * info, 1 ringtone, 2 notification, 3 alarm and 4 share. onContextItemSelected decodes the
     * pair.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // An invalid position adds nothing, so no entry is offered for that row.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                // The info entry is added only for a non-null track, and it uses the track title
                // as the menu header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (canSetRingtone && isCellularCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row position from the item id and the action from the group id. An id of -1 goes
     * to the superclass, and any group not handled here does too.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Storing the track and showing dialog 3 is enough to start the fetch, because
        // onPrepareDialog starts it from gettingTrackInfo.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);

                if (track != null) {
                    // An invalid position is not checked here; it relies on getItem returning
                    // null.
                    gettingTrackInfo = track;
                    showDialog(3);
                }
            }

            return true;
        }

        // The sound actions ask for write-settings access first and storage permission after, and
        // they pass the row position as the second argument.
        switch (groupId) {
            case 1:
                if (canSetRingtone) {
                    // When access is already granted the flow goes straight to the storage check;
                    // otherwise the Settings round trip comes first and ends in onActivityResult.
                    if (canWriteSettings()) {
                        saveSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        saveSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        saveSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            // The share text comes from describeTrack; an empty result is replaced by a
            // listening_to message built from the theme's name.
            case 4:
                if (canShare) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            String msg = describeTrack(track);

                            // The fallback uses the name ThemeColors gives for themeColor.
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        ThemeColors.getName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // The play intent is wrapped in a PendingIntent that the cache service fires once the
            // download finishes. Two separate IdGenerator values keep the load and play
            // PendingIntents from replacing each other.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);

                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Taken from IdGenerator, so each request gets its own request code.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.zalvorio.musikdj2019.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX", position);
                        // Player type 0 is the same value the activity passes in every other play
                        // and start intent.
                        playIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio617001_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zalvorio.musikdj2019.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio617001_PlaylistManager.createLoadIntent(this,
                                "Audio617001_playlist.json");
                        // The load intent is wrapped with its own request code, so the service can
                        // reload the playlist before playing if it needs to.
                        playIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingPlay != null) {
                            // With the cache service bound, the download is started directly with
                            // the play PendingIntent; otherwise a DOWNLOAD intent carrying the
                            // same PendingIntent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingPlay);

                            } else {
                                Intent downloadIntent = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY_INTENT",
                                        pendingPlay);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads without auto-play, either through the bound service or, when it is not
            // bound, through a DOWNLOAD intent with AUTOPLAY set to false.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);

                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Live streams and tracks that cannot be downloaded were filtered out
                        // above, so only finite tracks reach either path.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY", false);
                            startService(downloadIntent);

                        } else {
                            audioCacheService.startDownload(track.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound service; without it this action does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);

                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Both groups play the row, as a plain tap does.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop apply only when the row is the current track of the playlist the
            // service holds, so another row's menu cannot interrupt playback.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the current track, playback is rewound to 0 and the cached size zeroed. For any
            // other row only the size is zeroed, and only when the cache service is bound. The
            // list is redrawn if either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // Retries are reset and auto-play is turned off before seeking, as the other
                    // direct service commands do.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }

                        changed = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);

                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", track.uri);
                            startService(deleteIntent);

                        } else {
                            audioCacheService.deleteCached(track.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop go to the service as intents.
     * Previous and next go to the service only while it holds this playlist, and otherwise only
     * move the local index. The shuffle and repeat buttons cycle through their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the activity's playlist to the service first, so it plays this list
                // even if the service held another.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        // The playlist's current index is passed as the track, and 0 is used when
                        // there is no playlist.
                        intent.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // The service moves to the previous track only when it is playing this
                    // playlist.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(intent);

                    } else if (playlist != null) {
                        // Without the service on this playlist, only the highlighted row moves,
                        // and nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);

                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));

                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();

                    // Any other mode leaves the setting unchanged.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }

                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the Settings screen that grants the write settings permission.
        if (requestCode == 50) {
            // On return from the write-settings screen, access is checked again whatever the
            // result code, because the screen reports the grant only through the setting itself.
            if (canWriteSettings()) {
                // Resumes only a request that is fully recorded; saveSoundWithPermission stores
                // the same values again and then checks storage permission.
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    saveSoundWithPermission(pendingRequestCode, pendingSoundType);
                }

            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 mirror the ones used by saveSoundWithPermission. On a grant, the stored
     * track position is set as a ringtone, notification or alarm sound. A denial or an empty
     * result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track index comes from pendingSoundType, which was recorded before the
                    // permission request.
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, including the ones passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Checks the radio items matching the stored modes each time the menu opens, so they follow
     * changes made with the on-screen buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                item = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on));

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                // OFF is the default, and the switch only replaces it for ONE_TRACK or ALL_TRACKS.
                int resId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(resId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, then pins or removes the share item, and keeps the refresh item only when
     * the playlist can be refreshed. It finally hands over to the superclass's three-argument
     * variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInMenu set, sharing is pinned to the toolbar with its icon; otherwise the item
        // is removed.
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept in a field so showRefreshAction and hideRefreshAction can
        // expand or collapse it later.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Carries out a progress request that came before the menu existed.
            if (progressWhenReady) {
                showRefreshAction();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The false argument is passed to the superclass method, which is not shown here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Most items are handled here. The shuffle items still return false so the superclass sees
     * them, and the repeat items fall through to the superclass when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so refreshTrackList
                // can return to it.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share: {
                String msg = "";
                String title = "";

                // Uses the service's now-playing text unless it is empty or the no_track text, and
                // for a stream adds the uri.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();

                    // Comparing with no_track stops the placeholder from being shared as a title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem ai = audioService.getCurrentItem();

                    // The uri is appended even when no title was found, which gives just the uri.
                    if (ai != null && ai.isStream()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }

                        msg += ai.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeTrack(playlist.getCurrentItem());
                }

                // Falls back to the theme name, so the share text is never empty.
                if (msg.length() == 0) {
                    title = ThemeColors.getName(this, themeColor);
                    msg = getString(R.string.listening_to, title);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                break;
            }

            // The mode is applied but handled stays false, so the superclass also receives the
            // selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // The repeat items act only when a playlist exists; otherwise the superclass gets
            // them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // The superclass is consulted only for items not handled here.
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return to an expandable playlist, the ad is refreshed and the manager's saved status
     * decides what to do. EXPANDED rebuilds the playlist, and SAVED reloads it with a one-day
     * maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // A fixed playlist from resources needs no refresh on restart.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio617001_PlaylistManager.readStatus(this);

            // Other statuses leave the current playlist as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    /**
     * The scroll position is saved on every pause, so it is in place before any later rebuild or
     * restart.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configurationChanging = false;
    }

    /**
     * Binds the audio and cache services unless bound or a bind is already pending, and registers
     * each receiver that onStop set to null. It then updates the player UI from whatever service
     * reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound under the same flags, so they are unbound together in onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The START action and player type 0 are carried on the bind intent; with
            // BIND_AUTO_CREATE the service is created if it is not already running.
            Intent intent = new Intent("com.zalvorio.musikdj2019.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager, so only broadcasts sent
        // inside this app reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvorio.musikdj2019.broadcast.STATE_CHANGED");
            filter.addAction("com.zalvorio.musikdj2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalvorio.musikdj2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalvorio.musikdj2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalvorio.musikdj2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.zalvorio.musikdj2019.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver =
                    new Audio617001.SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter2);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter3 = new IntentFilter(
                    "com.zalvorio.musikdj2019.Audio617001.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.zalvorio.musikdj2019.Audio617001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.zalvorio.musikdj2019.Audio617001.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.zalvorio.musikdj2019.Audio617001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.zalvorio.musikdj2019.Audio617001.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver =
                    new Audio617001.PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter3);
            }
        }

        // bindService answers asynchronously; onServiceConnected calls updatePlayerUi again once
        // the service is attached.
        updatePlayerUi();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding, so two writes never
     * overlap. The sync task is cancelled, the services unbound when bound or requested, and each
     * receiver unregistered and set to null so onStart can register it again. Cached views are
     * dropped so later lookups find them afresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio617001_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested also triggers the unbind, so a bind whose connection has not answered is
        // still released.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
        }

        // bindRequested is cleared only here, after both checks, so the audio unbind above can
        // still see it.
        if (cacheServiceBound || bindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next lookups find the views again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any running track-info fetch and drops the fetch item and the service reference
     * before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in progressWhenReady, and onCreateOptionsMenu carries it out.
     */
    private void showRefreshAction() {
        boolean ready = true;

        if (refreshMenuItem != null) {
            ready = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        this.progressWhenReady = ready;
    }

    /**
     * Collapses the action view if present and clears any deferred request, so a later menu
     * creation does not show progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id; dismissing the
     * dialog calls the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save the result. It
     * shows the refresh progress, which is hidden again on a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalvorio.musikdj2019.Audio617001.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio617001_PlaylistManager.class);

        // The builder is given the name, modes and id but is not filled here; the track arrays go
        // to the manager as resource ids.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio617001/playlist_12";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The playlist is placed in the manager's static slot before the service starts, so the
        // service finds it when it handles the intent.
        Audio617001_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio617001_track_files);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio617001_track_titles);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio617001_track_descriptions);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio617001_track_types);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", "Audio617001_playlist.json");
        // Saving after expanding is why the EXPANDED branch of PlaylistManagerReceiver does not
        // save again.
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress at once, or defers it until the menu exists.
        showRefreshAction();
    }

    /**
     * Passes the current playlist through the manager's static slot and asks for it to be written
     * to the JSON file. onStop and the LOADED branch call it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalvorio.musikdj2019.Audio617001.PlaylistManager.action.SAVE", null, this,
                Audio617001_PlaylistManager.class);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", "Audio617001_playlist.json");
        // Set before startService, so the slot already holds this playlist when the service
        // handles the SAVE intent.
        Audio617001_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes; when the service holds no playlist,
        // the new one is handed over without any index work.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's list matches the activity's current one, no index work is
                // done and only the player state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // The service is playing an unrelated playlist, so it is left alone and
                    // nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is reused in the new playlist only while it still points
                    // at the item being played.
                    int index = servicePlaylist.getCurrentIndex();

                    // Otherwise the playing item is searched for in the new list, first by item
                    // and then by uri; for example, an item with uri "b.mp3" at position 4 of the
                    // new list gives index 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }

                        } else {
                            index = -1;
                        }
                    }

                    // When no match is found the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state, so the rows show the same playing or paused
                // state.
                newPlaylist.playerState = audioService.getState();
            }

            // The retry count is reset, but auto-play is left as the service had it.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Sets the playlist's current index, then starts the service playing that index when the
     * adapter has an item there and a service is attached. Without a service, only the index
     * changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is read from the adapter, whose playlist is normally the same one.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

        // The service receives the playlist before the PLAY intent, so the index refers to this
        // list.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same PLAY intent, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);

            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Shows pause and hides play only while playing and while the service holds this playlist; any
     * other case shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playback of another playlist leaves the play button showing here, so pressing it hands
        // this playlist to the service.
        boolean listMode = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (listMode) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (listMode) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops blinking and leaves the label visible; it does nothing until the label has been found
     * at least once.
     */
    private void resetTimeBlink() {
        if (textBlinker != null && currentTimeView != null) {
            textBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar again each time. While the service holds this playlist, it shows the
     * service's position, duration and title and attaches the seek listener. Otherwise it resets
     * everything to "0:00" and the no_track text, stops blinking and redraws the list.
     */
    private void updatePlayerUi() {
        // Without a seek bar in the layout, nothing on screen is updated.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // audioService is already checked inside isPlayingPlaylist; the check here is
            // repeated.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is shown or it is the no_track text, so
                    // an error message set by a broadcast stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();

                    // -1 from the service resets the bar and the label to zero.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    setTotalTimeText((totalTime != -1 ?
                            TimeFormatter.format(totalTime) : "0:00"));

                    // Starts the one-second progress chain; progressUpdater stops it once playback
                    // ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener listener =
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Only user drags seek, and only while the service holds this
                                // playlist; the label follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        };
                seekBar.setOnSeekBarChangeListener(listener);
                // On this branch the service is known to be non-null.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Disabled so the bar cannot be dragged while nothing from this playlist plays.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears the fetch state first, then builds the dialog text on the activity's thread. Stream
     * data goes into the stream-info section, and artist, album and year are set to empty strings,
     * so those sections are hidden. Comparing with DownloadResult.empty() by identity treats that
     * shared instance as "no stream data". A status other than 0 shows as online. A non-empty
     * stream title is appended to the title after two line separators.
     */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (uiHandler != null) {
            final AudioItem ai = item;
            final DownloadResult resultData = result;

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title = "";

                    if (resultData != null && resultData != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (resultData.getStreamTitle().length() > 0) {
                            trackInfoTitle = ai.title + newline + newline + resultData.getStreamTitle();

                        } else {
                            trackInfoTitle = ai.title;
                        }

                        // Five lines joined by the line separator: online or offline status,
                        // current and unique listeners, peak, maximum, and bitrate.
                        title = getString((resultData.online != 0 ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners,
                                        resultData.currentListeners, resultData.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        resultData.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        resultData.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        resultData.bitrate);

                    } else {
                        trackInfoTitle = ai.title;
                    }

                    trackInfoShoutcast = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatus(ai.uri);
                }
            });
        }
    }

    /**
     * Updates the controls from the service's local broadcasts. Every broadcast is ignored unless
     * the service holds this playlist, so another screen's playback does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int seekPosition;

            String action = intent.getAction();

            // The check runs when each broadcast arrives, so a broadcast for a playlist change
            // already handed to the service is judged against the new list.
            if (isPlayingPlaylist()) {
                if ("com.zalvorio.musikdj2019.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName =
                            intent.getStringExtra("com.zalvorio.musikdj2019.extra.STATE");
                    intent.getIntExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
                    // The state name must be a PlaybackState constant, because valueOf needs an
                    // exact name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    // Playing refreshes the whole UI and stops blinking. Preparing shows the title
                    // and resets the time. Paused starts blinking, and Stopped resets the
                    // position.
                    switch (state) {
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            resetTimeBlink();
                            break;

                        // Pause is shown while preparing, so a tap can interrupt the start.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            resetTimeBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        // The time label blinks until playback resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (textBlinker != null) {
                                textBlinker.start();
                            }

                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            resetTimeBlink();

                            // A real title is blanked when playback stops, but the no_track text
                            // is kept.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        default:
                            break;
                    }

                    // The list is redrawn for every state, including the default case, so row
                    // icons follow the playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.zalvorio.musikdj2019.broadcast.POSITION_CHANGED".equals(action)) {
                    // Broadcasts that come before the seek bar is found are ignored.
                    if (seekBar != null) {
                        seekPosition = intent.getIntExtra("com.zalvorio.musikdj2019.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.zalvorio.musikdj2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.zalvorio.musikdj2019.extra.NOW_PLAYING_TEXT");

                    // An empty text shows no_track. While the service is stopped, any other text
                    // blanks a real title, matching the Stopped case above.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);

                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getState();

                            // For example, a new title arriving while stopped, with "Song"
                            // currently showing, leaves the line empty.
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                    title = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(title);

                } else if ("com.zalvorio.musikdj2019.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.zalvorio.musikdj2019.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; a null message leaves it unchanged.
                    String title = intent.getStringExtra("com.zalvorio.musikdj2019.extra.ERROR_MESSAGE");

                    if (title != null) {
                        setTrackTitle(title);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalvorio.musikdj2019.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlists delivered by the manager. LOADED adopts, syncs, saves and refreshes.
     * NOT_LOADED starts an expansion. EXPANDED adopts, syncs and hides progress. ERROR hides
     * progress when the status is ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handles a load that came back with a saved playlist.
            if ("com.zalvorio.musikdj2019.Audio617001.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the old activity list.
                boolean playingService = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A null service playlist counts as playing this one, so the service receives
                    // the new list below.
                    playingService = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Taken from the manager's static slot, where the service left the loaded
                // playlist.
                Playlist loadedPlaylist = Audio617001_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Written back at once, so the saved file matches the modes applied above.
                    savePlaylist();
                    // audioService is non-null here, because playingService can only be true after
                    // the service check above.
                    if (playingService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (textBlinker != null) {
                                textBlinker.start();
                            }
                        }
                    }
                }

            } else if ("com.zalvorio.musikdj2019.Audio617001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist is usable, so it is rebuilt from the resource arrays, and the
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.zalvorio.musikdj2019.Audio617001.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as the LOADED branch, without saving, because the expand request
                // asked the manager to save after expanding.
                boolean playingService = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playingService = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio617001_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Hidden even when no playlist arrived, so the progress never stays stuck.
                hideRefreshAction();

            } else if ("com.zalvorio.musikdj2019.Audio617001.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.zalvorio.musikdj2019.Audio617001.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText hides the field of the same name, so the status line on
                // screen is not changed.
                String statusText = intent.getStringExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    // Only an expansion error is acted on; other error statuses are ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }
}
