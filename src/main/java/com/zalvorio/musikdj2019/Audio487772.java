/*
 * Runs the playlist screen: a track list with play, pause, previous and next buttons, a seek bar,
 * time labels, and shuffle and repeat indicators. In onStart it binds AudioService and
 * AudioCacheService and registers local broadcast receivers; onStop undoes all of this. Playback
 * state comes back as broadcasts, and the receivers turn them into seek bar, title and row
 * updates. The playlist is either built directly from resource arrays or loaded and expanded by
 * Audio487772_PlaylistManager, which passes the result back through a static slot and a broadcast.
 * Shuffle and repeat choices are saved in shared preferences and pushed into both the screen's
 * playlist and the service's. Context menu actions use the row position as the menu item id and
 * cover track info dialogs, ringtone setting behind two permission gates, sharing and cache
 * control.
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

/**
 * The activity acts as the click listener for its own control buttons and as the item click
 * listener and context menu creator for TrackListAdapter. The adapter therefore calls back into
 * onItemClick and onCreateContextMenu with a row position, and the rest of the class treats that
 * position as an index into the playlist field.
 */
public class Audio487772 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuCreator {

    /**
     * This helper is static, so every instance of the screen shares it. It is only consulted in
     * isParentReachable, with the key "material".
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * These ids are passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog
     * branch on them: the "getting" dialog is an indeterminate progress dialog shown while
     * metadata is fetched, and showTrackInfo removes it before it shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu group ids
    private static final int MENU_RINGTONE = 1;
    /**
     * onCreateContextMenu uses each of these as a menu item's group id and the row position as its
     * item id. onContextItemSelected switches on the group and reads the track index back from the
     * item id, so group values must stay distinct.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * onContextItemSelected handles the download, cancel, play, pause, stop, reset and delete
     * groups. onCreateContextMenu, however, only adds the track info, ringtone, notification,
     * alarm and share groups.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_TRACK = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * It is registered in onStart for the two SetRingtoneService actions it tests for, and
     * unregistered in onStop. Neither branch changes any state.
     */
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
     * It turns AudioService broadcasts into UI changes: state switches, position ticks,
     * now-playing text and errors. The receiver is registered in onStart and removed in onStop, so
     * it only runs while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service is shared, so broadcasts about another playlist must not touch this
            // screen. isPlayingCurrentPlaylist is also false before binding completes, because
            // audioService is still null then, so early broadcasts are dropped.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zalvorio.musikdj2019.broadcast.STATE_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zalvorio.musikdj2019.extra.STATE");
                intent.getIntExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException when the extra names no
                // PlaybackState constant, and NullPointerException when the extra is missing. The
                // sender therefore has to put the constant's exact name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(text);

                switch (newState) {
                case Stopped:
                    // onStop sets seekBar to null, so a stop broadcast that arrives after a
                    // restart looks the view up again before resetting it.
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    startBlinking();
                    // statusText holds whatever setTrackTitle last wrote. A stop clears the title
                    // unless it is already the "no track" text, so that text survives the stop. If
                    // statusText is null the check fails and the title is left alone.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Preparing:
                    if (audioService != null) {
                        // While the service prepares a track, the title shows the service's
                        // now-playing text and the progress is reset to zero. Play/pause reflects
                        // the intent to play before audio starts.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    startBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");

                    break;

                case Playing:
                    // updateProgressUi re-reads duration and position from the service and posts
                    // progressRunnable, which then ticks the seek bar once a second while playback
                    // lasts.
                    updateProgressUi();
                    updatePlayPauseButtons(true);
                    startBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    // Pause starts the blinking. Every other state stops it.
                    if (blinkController != null) {
                        blinkController.start();
                    }
                    break;
                }

                // Every state change redraws all rows, so the adapter can show the new state on
                // the right row. recyclerView is assigned in onCreate, which runs before onStart
                // registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Returning here keeps a state broadcast from also being tested against the
                // position, text, track and error actions below.
                return;
            }

            if ("com.zalvorio.musikdj2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION uses the same units as the seek bar's max, which
                    // updateProgressUi takes from getDuration. A missing extra moves the bar to 0.
                    int seekPos = intent.getIntExtra("com.zalvorio.musikdj2019.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setCurrentTime(getTimeString(seekPos));
                }
            } else if ("com.zalvorio.musikdj2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newSongTitle = intent.getStringExtra("com.zalvorio.musikdj2019.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the "no track" string. Otherwise, while the
                // service is stopped and the current title is something other than "no track", the
                // title is blanked. For example, stopped with title "Song A" gives an empty title.
                // Stopped with title "no track" (or a null statusText) shows the incoming text.
                if (newSongTitle == null || newSongTitle.length() == 0) {
                    newSongTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newSongTitle = "";
                }
                setTrackTitle(newSongTitle);
            } else if ("com.zalvorio.musikdj2019.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.zalvorio.musikdj2019.broadcast.ERROR".equals(action)) {
                // An error broadcast replaces the title with its message. A missing message leaves
                // the title unchanged.
                String msg = intent.getStringExtra("com.zalvorio.musikdj2019.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * It receives the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio487772_PlaylistManager. The playlist itself does not travel in the intent: it is read
     * from the manager's static getLoadedPlaylist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalvorio.musikdj2019.Audio487772.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist field is replaced. It is true when the
                // service has no playlist yet or is holding the one this screen showed until now,
                // and only then does the service get the reloaded object.
                boolean playSamePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Both modes are resolved before the swap and written onto the new playlist.
                // resolveShuffleMode and resolveRepeatMode read the saved preference first, so the
                // user's choice overrides whatever the loaded file held.
                Playlist.RepeatMode saveRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = resolveShuffleMode();

                Playlist newPlaylist = Audio487772_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    // The service's current index is copied into the new list before
                    // refreshPlaylistView hands that list to the adapter, so the rows are drawn
                    // with the right current track.
                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    // After a plain load the list is written back to the same JSON file:
                    // savePlaylist publishes it through setLoadedPlaylist and sends a SAVE
                    // request.
                    savePlaylist();

                    if (playSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateProgressUi();

                    // While paused, the time display blinks.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.zalvorio.musikdj2019.Audio487772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // NOT_LOADED arrives when the manager has no usable saved list, for example one
                // older than the max age passed to loadPlaylist. The list is then rebuilt from the
                // resource arrays, and expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.zalvorio.musikdj2019.Audio487772.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This mirrors the LOADED branch with two differences: there is no savePlaylist
                // call, since expandPlaylist sets SAVE_AFTER_EXPANDING so the manager saves on its
                // own, and there is no progress or blink update.
                boolean playSamePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode saveRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = resolveShuffleMode();

                Playlist newPlaylist = Audio487772_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    if (playSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when getLoadedPlaylist returned null, so a finished
                // expand never leaves it spinning.
                stopRefreshSpinner();
            } else if ("com.zalvorio.musikdj2019.Audio487772.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zalvorio.musikdj2019.Audio487772.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, so the title text kept in the field is
                // not touched. PlaylistStatus.valueOf throws if the extra names no constant.
                String statusText = intent.getStringExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    // Only ERROR_EXPANDING gets a reaction: it stops the spinner that
                    // expandPlaylist started. Other error statuses are ignored.
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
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

    /**
     * In the background, it reconciles the cache service's records for every track with the files
     * on disk and the service's playback state, and returns a Boolean saying whether anything
     * changed. onPostExecute then redraws the rows. It reads the playlist and both services
     * through its activity field, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio487772 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Files are only checked when onWifi is true. Off Wi-Fi, found stays false, so
                // every cached entry has its flag cleared and every DOWNLOADED entry is reset to
                // NONE, which counts as a change.
                boolean onWifi = NetworkUtils.isWifi();
                boolean onMobile = NetworkUtils.isOnline();
                AudioItem currentItem = null;

                if (activity.audioService != null) {
                    // When the service holds a different playlist, currentItem becomes
                    // AudioItem.empty(). No row then counts as current, and every PLAYING or
                    // STREAMING row is downgraded below.
                    boolean currentItemValid = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    currentItem = (currentItemValid) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item so that cancel(true) from
                    // onStop ends the scan early. Null entries are skipped.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean itemIsCurrent = item.isSameAs(currentItem);

                        // Only entries the cache service reports as downloaded have their files
                        // checked. Other rows go straight to the play-state step below.
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.cached) {
                                boolean found = false;

                                if (onWifi && activity.audioCacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                    String filePath = activity.audioCacheService.getFilePath(cacheItem.filename);
                                    found = new File(filePath).exists();
                                }

                                // The entry is flagged as cached but its file could not be
                                // confirmed, so the flag is cleared and the list must be redrawn.
                                if (!found) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                boolean found = false;

                                if (onWifi && activity.audioCacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                    String filePath = activity.audioCacheService.getFilePath(cacheItem.filename);
                                    found = new File(filePath).exists();
                                }

                                if (found) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.State.NONE);
                                }

                                changed = true;
                            }
                            CacheItem.State itemStatus = cacheItem.state;

                            // When the device is online, a QUEUED entry starts downloading, unless
                            // the item cannot be downloaded or is a live stream.
                            if (onMobile) {
                                if (itemStatus == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                            }

                            // Only the service's current item may stay PLAYING or STREAMING. For
                            // example, a row left as PLAYING after the service moved to another
                            // track is set to STOPPED.
                            if (itemStatus == CacheItem.State.PLAYING || itemStatus == CacheItem.State.STREAMING) {
                                if (!currentItemValid || !itemIsCurrent) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves its status
                        // as it is.
                        if (currentItemValid && itemIsCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.State.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.State.PLAYING);
                                }

                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.State.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.cached) {
                                boolean found = false;

                                if (onWifi && activity.audioCacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                    String filePath = activity.audioCacheService.getFilePath(cacheItem.filename);
                                    found = new File(filePath).exists();
                                }

                                if (!found) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                boolean found = false;

                                if (onWifi && activity.audioCacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                    String filePath = activity.audioCacheService.getFilePath(cacheItem.filename);
                                    found = new File(filePath).exists();
                                }

                                if (found) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.State.NONE);
                                }

                                changed = true;
                            } else {
                                continue;
                            }
                        }
                    }
                }
            }
            // It returns false when there is no playlist or no cache service, so onPostExecute
            // skips the redraw.
            return changed;
        }

        @Override
        protected void onPostExecute(Object o) {
            boolean changed = ((Boolean)o).booleanValue();

            // A cancelled task, or one that found nothing to change, leaves the rows as they are.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Each tick toggles the time label between visible and invisible. blinkVisible flips after
     * each toggle, so the label alternates. If the label has not been looked up yet, the tick does
     * nothing and the flag stays put.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * It moves the seek bar and time label to the service's position, then reposts itself after
     * 1000 ms as long as the service is playing. It stops on its own once playback stops or the
     * service or seek bar is gone. A position of -1 shows "0:00", and SeekBar clamps the -1
     * progress to 0.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(getTimeString(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * -1 means unset; onCreate replaces it with ThemeColors.getDefault. The share actions pass it
     * to ThemeColors.getName for their fallback text.
     */
    int themeColor = -1;
    /**
     * -1 means nothing is pending. 1, 2 and 3 stand for ringtone, notification and alarm, and the
     * same number is used as the permission request code. Together with pendingTrackIndex, it
     * carries the request across the system settings screen and the permission dialog.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private Toast toast = null;
    /**
     * Both are replaced in applyThemeColors before the indicators are tinted. Primary tints the
     * active controls, and secondary tints shuffle and repeat when they are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true only once onServiceConnected runs. bindRequested marks a
     * bindService call whose connection may not have arrived yet, so onStart does not bind twice.
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * All of these start true and are only read, in onCreateOptionsMenu, onCreateContextMenu and
     * onContextItemSelected.
     */
    private boolean shareActionEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Handler() binds to the looper of the thread that builds the activity, which is the main
     * thread. Runnables posted from metadata callbacks therefore touch the dialogs and toasts on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * This is the track index from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * Whichever of onServiceConnected and refreshPlaylistView first sees both a playlist and a
     * service consumes it, then resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;

    /**
     * The binder holds the service behind serviceReference, and get() may give null. That is why
     * every use below checks audioService first.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // updateProgressUi runs first so the seek bar, times and title reflect the service's
            // state right after binding.
            updateProgressUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // The screen and service playlists are reconciled. If the service has none or an empty
            // one, it gets this screen's list without autoplay. If the service holds the same
            // playlist, the screen adopts the service's object so both share one current index and
            // player state, and the adapter switches to it. A service playing some other playlist
            // is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A requested autoplay track is played once, and then cleared. autoPlayPending
                // falls back to track 0 when no index was given.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn here because resolveShuffleMode and resolveRepeatMode can
            // fall back to the service's modes once it is bound.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Each time the cache service connects, the two file calls run in this order. The second one
     * names this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio487772_cache.dat");
        }

        // On disconnect the cache binding is marked gone, and metadataLoader is dropped with it.
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            metadataLoader = null;
        }
    };

    private static boolean defaultFlag = true;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * This mirrors the last text given to setTrackTitle, even if the view was missing. It is saved
     * and restored across recreation, and is compared with the "no track" string to decide whether
     * an incoming title may replace it.
     */
    private String statusText;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * These fields hold the info dialog's content. onPrepareDialog fills the views from them, and
     * onSaveInstanceState carries them across recreation so a dialog that was open can be rebuilt.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This is the item whose details are being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to start the task.
     * It is saved as a Parcelable and cleared by showTrackInfo, by a cancel and in onDestroy.
     */
    AudioItem gettingTrackItem;
    /**
     * The fetch task currently running. Cancelling the progress dialog or destroying the activity
     * cancels it, and its callbacks set it back to null when they finish.
     */
    TrackInfoTask metadataTask;
    /**
     * It is volatile, so a value written on one thread is seen by hasNewHtml on another. It is
     * saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    private boolean autoPlayPending;
    /**
     * It is set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * The spinner was asked for before the refresh menu item existed. onCreateOptionsMenu sees
     * this flag and starts the spinner once it finds the item.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist can be expanded. onCreateOptionsMenu keeps the refresh item only
     * while this holds.
     */
    private boolean needRefreshAction;
    /**
     * This comes from Playlist.isExpandable on the track resource arrays. It decides whether
     * onRestart reloads or re-expands and whether onStop saves through the manager.
     */
    private boolean playlistExpandable;
    private AdHolder metadataLoader;
    /**
     * onStart refreshes this from PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only also returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Positions and durations from the service are passed to TimeFormatter unchanged. A -1 value
     * never reaches it, because callers show "0:00" instead.
     */
    private static String getTimeString(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * This named preferences file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences, which this class uses for the list position and is keyed to the activity
     * class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalvorio.musikdj2019.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. loadShuffleModePref falls back to SEQUENTIAL when the key is
     * absent, so the playlist, service and hard-coded fallbacks are reached only when getPrefs
     * returns null.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as resolveShuffleMode: the preference first, then the playlist's mode, then the
     * service's, then OFF. The preference again supplies a value whenever the prefs object exists.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * An absent key yields SEQUENTIAL. A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", defValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * An absent key yields OFF. A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defValue = Playlist.RepeatMode.OFF.name();
            String repeatModeName = prefs.getString("REPEAT_MODE", defValue);
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * It scrolls back to the first fully visible row recorded by saveListPosition, or to row 0 if
     * nothing was saved. refreshPlaylistView calls it every time the adapter gets a playlist.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives NO_POSITION (-1) when no row is fully shown,
     * and that is stored as 0. The player state name and current index are written alongside.
     * commit writes synchronously, before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * This is the guard used throughout the class: it is false when either side is null, or when
     * Playlist.isSameAs says the service holds a different list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime WRITE_SETTINGS grant to check, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the text shown rather than queueing
     * several toasts. Null or empty text shows nothing.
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
     * If the refresh item exists, its action view is expanded as the spinner. If not,
     * progressWhenReady is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        boolean needCheck = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needCheck = false;
        }
        progressWhenReady = needCheck;
    }

    /**
     * This also clears the deferred request, so a menu created later does not start a spinner for
     * work that has already ended.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Null counts as not new, and so does text equal to lastBadHtml. While lastBadHtml is null,
     * any non-null text is new. For example, with lastBadHtml "x", "x" gives false and "y" gives
     * true.
     */
    private boolean hasNewHtml(String bodyHtml) {
        boolean newHtml = true;

        if (bodyHtml == null || bodyHtml.equals(lastBadHtml)) {
            newHtml = false;
        }

        return newHtml;
    }

    /**
     * The same click listener is attached to both buttons, and the listener tells them apart by
     * the which argument. Back or touching outside reaches cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * The type and track are stored first, so that onActivityResult with request code 50 can
     * resume the flow after the system WRITE_SETTINGS screen for this package closes. Negative,
     * any other button and cancel all clear the pending pair.
     */
    private void requestWriteSettingsAccess(int pendingPermissionType, int trackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalvorio.musikdj2019"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio487772.this.pendingPermissionType = -1;
                        Audio487772.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio487772.this.pendingPermissionType = -1;
                Audio487772.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * This is the second gate after write-settings access: storage write permission. The ringtone
     * type doubles as the permission request code, which lets onRequestPermissionsResult map 1, 2
     * and 3 back to ringtone, notification and alarm. When permission is already held, the
     * ringtone is set at once and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int pendingPermissionType, int trackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when the platform says a rationale should be
            // shown, typically after an earlier refusal. Otherwise the system prompt is requested
            // straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message =
                        getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio487772.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio487772.this.pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio487772.this.pendingPermissionType = -1;
                                Audio487772.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio487772.this.pendingPermissionType = -1;
                        Audio487772.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
            }
        } else {
            // 1 maps to ringtone, 2 to notification and 3 to alarm. Any other value sets nothing,
            // but the pending pair below is still cleared.
            switch (pendingPermissionType) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * PHONE_TYPE_NONE marks a device without a phone radio, such as a Wi-Fi-only tablet. When no
     * TelephonyManager is available the device is assumed to have one.
     */
    private boolean hasPhoneRadio() {
        boolean hasRadio = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasRadio = false;
            }
        }

        return hasRadio;
    }

    /**
     * A request to show pause is downgraded when the service plays another playlist. Exactly one
     * of the two buttons is visible whenever both views are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only recolors the current drawable to primaryColor. SEQUENTIAL and any other value
     * reload the plain shuffle icon and tint it secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and OFF restore the plain repeat icon.
     * Active modes are tinted primaryColor and OFF is tinted secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Lower-casing the literal gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * It returns the user-facing label for a RingtoneManager type. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getSoundTypeName(int type) {
        String ringtoneName = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return ringtoneName;
    }

    /**
     * The checks run in this order: storage mounted, a playlist present, a valid index, a non-null
     * item. Live streams are then refused, as is a ringtone on a device without a phone radio.
     * Notification and alarm sounds are still allowed there. If everything passes,
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio487772.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio487772.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time label is looked up lazily. Unlike titleView and seekBar, this reference is not
     * cleared in onStop.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the no-track comparisons and
     * the saved state still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Blinking stops only after the time view has been looked up once, and the time stays shown.
     */
    private void startBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist's current index is moved first, then the item is read back through the adapter.
     * Nothing plays unless the adapter returns an item and a service is present. startService
     * delivers the play request with TRACK_INDEX, and binding is requested again if the connection
     * was lost.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX", index);

                startService(intent);

                // Dropping the cached title view makes the next setTrackTitle look the view up
                // afresh.
                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateProgressUi();
                }
            }
        }
    }

    /**
     * When primary is -1, the text color of the toolbar theme is used if that theme attribute
     * resolves; otherwise primaryColor keeps its previous value. secondaryColor starts equal to
     * primary and is replaced by the theme's secondary color when the theme resolves. onCreate
     * calls this with -1, and onToolbarSwatchReady calls it with the swatch color.
     */
    private void applyThemeColors(int primary) {
        if (primary == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeRes));
            }
        } else {
            primaryColor = primary;
        }

        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeRes), primaryColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the secondary tint here. updateShuffleIndicator and
        // updateRepeatIndicator later switch them to primary when their mode is active.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * The seek bar is looked up on every call because onStop drops the reference. There are two
     * paths. If the service plays this playlist, the bar is enabled and takes its max, position
     * and title from the service, and the ticker starts. Otherwise everything is reset to zero and
     * "no track", and the rows are redrawn.
     */
    private void updateProgressUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int progressInterval = 1000;

                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title view has been
                    // resolved yet, no text was set, or the "no track" text is showing. An error
                    // message set by the receiver therefore stays visible.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = getTimeString(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    int totalDuration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00". For example, a duration of 185000 gives
                    // TimeFormatter.format(185000).
                    timeText = (totalDuration != -1) ? getTimeString(totalDuration) : "0:00";
                    setTotalTime(timeText);

                    // Only the first tick is posted here. progressRunnable reposts itself every
                    // second while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, progressInterval);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only user drags (fromUser) seek, and
                // only while this playlist is the one playing; the time label still follows the
                // drag whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(getTimeString(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's actual state rather than the last broadcast.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The local list is reshuffled only when SHUFFLE is chosen. The service's list takes the same
     * mode and is reshuffled only when there is no local list or matches reports that the two
     * lists differ. The indicator, the saved preference (written with commit) and an optional
     * toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null) ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The mode reaches the service before the local playlist, then the indicator and the
     * REPEAT_MODE preference are updated. A null or empty toastText shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The list is handed over through the manager's static slot before the SAVE intent is sent,
     * because the intent itself carries only the file name. The PLAYLIST_SAVED reply changes
     * nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalvorio.musikdj2019.Audio487772.PlaylistManager.action.SAVE",
                null, this, Audio487772_PlaylistManager.class);

        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", "Audio487772_playlist.json");

        Audio487772_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 24 × 60 × 60 ×
     * 1000 = 86,400,000 ms as the max age, or 0 as set out in onCreate.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.zalvorio.musikdj2019.Audio487772.PlaylistManager.action.LOAD",
                null, this, Audio487772_PlaylistManager.class);

        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", "Audio487772_playlist.json");
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * An empty playlist carrying the name, id and the resolved shuffle and repeat modes is
     * published through the static slot. The intent passes the four resource array ids the manager
     * needs to fill the list, and asks it to save afterwards. The reply is PLAYLIST_EXPANDED or an
     * ERROR status, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalvorio.musikdj2019.Audio487772.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio487772_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio487772/playlist_8";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.id = getClass().getName();

        Audio487772_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487772_track_files);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487772_track_titles);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487772_track_descriptions);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487772_track_types);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", "Audio487772_playlist.json");
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Callers assign the playlist field before calling, so inside this method playlist and
        // newPlaylist are the same object, and matches compares the service's current list with
        // the new one. Without a bound service nothing is attached.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();

                if (!oldPlaylist.matches(playlist)) {
                    // The service is playing an unrelated playlist, so it keeps that list and
                    // nothing is attached.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = oldPlaylist.getCurrentIndex();

                    // The service list's own index is trusted only if its item there is the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item, then by URI. For example, if the service plays Y,
                    // which now sits at position 5 of the new list, index becomes 5. If Y is not
                    // found, -1 fails isValidIndex, and the new list keeps its own index.
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so rows built from the new list show what the service
                // is doing.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * On the first call the adapter is created with this activity as context, click listener and
     * context menu creator. Later calls only swap its playlist. The scroll position is restored
     * afterwards.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter =
                    new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio487772);

            recyclerView.setAdapter(adapter);
        } else {
            final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // An autoplay starts only when the service is stopped, or paused on a different
                // playlist, so a track that is already playing is never interrupted. The request
                // is cleared even when it did not play.
                if (audioService.isStopped() || (audioService.isPaused() && !playSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playSamePlaylist)) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * It may be called from a task callback, so the dialog work is posted to handler and runs on
     * the UI thread. The task and item references are cleared first, which keeps a later cancel
     * from acting on a finished fetch.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        metadataTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo;

                    // empty() is compared by reference. Any other result adds the stream name to
                    // the title and a block of live status lines, one per line.
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String streamName = result.getStreamTitle();
                        // For example, title "Song" with stream title "Station" gives "Song", two
                        // line separators, then "Station". An empty stream title leaves just
                        // "Song".
                        if (streamName.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + streamName;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online field picks the online string. The listener counts,
                        // peak, max and bitrate each fill one line.
                        shoutcastInfo = getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blank, so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog leads to onPrepareDialog, which copies the fields above into
                    // trackInfoView.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * It checks the submenu entries that match the current modes, so the menu agrees with the
     * indicators. SEQUENTIAL maps to "off" and any other shuffle mode to "on"; an unlisted repeat
     * mode falls back to "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = submenu.findItem(itemId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }

                MenuItem repeatItem = submenu.findItem(itemId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean haveInstanceState = (savedInstanceState != null);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio487772_activity_title);

        // The controls layout is inflated into the stub. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub vs = findViewById(R.id.music_controls);
        if (vs != null) {
            int layoutResId = R.layout.music_controls;

            vs.setLayoutResource(layoutResId);
            vs.setInflatedId(View.NO_ID);

            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The play and pause references cached here are also used later by updatePlayPauseButtons.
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

        int progressId = R.id.recycler;

        // The layout must contain the recycler view, because setHasFixedSize is called without a
        // null check.
        recyclerView = findViewById(progressId);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeColors.getDefault(this);
        }

        boolean haveFirstIntent = false;

        // A saved gettingTrackItem means a metadata fetch was under way when the state was saved.
        // It sets haveFirstIntent, which forces a max age of 0 for the playlist load below.
        if (haveInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                haveFirstIntent = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown at once, before the service connects and updateProgressUi
            // runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent larkIntent = getIntent();
        if (larkIntent != null) {
            // This is read again on every onCreate, so a recreated activity sees the launching
            // intent's extra again.
            autoPlayTrack = larkIntent.getIntExtra("AutoPlayTrack", -1);
            larkIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not already loading, an expandable list is requested from the manager,
        // and a fixed list is built from the four resource arrays and shown at once. If a load is
        // already under way, the screen waits for its broadcast and only recomputes the flags on a
        // fresh start. It shows the spinner if an expand is running.
        if (!Audio487772_PlaylistManager.isLoading(this)) {
            int tracksResId = R.array.Audio487772_track_files;
            int trackTypesResId = R.array.Audio487772_track_types;

            playlistExpandable = Playlist.isExpandable(this, trackTypesResId, tracksResId);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Normally a saved list up to 86,400,000 ms (one day) old is accepted. While
                // restoring an open info dialog or a pending fetch, 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !haveFirstIntent) ? 24L * 60L * 60L * 1000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio487772/playlist_8";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio487772_track_files,
                        R.array.Audio487772_track_titles,
                        R.array.Audio487772_track_descriptions,
                        R.array.Audio487772_track_types);
                tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = resolveShuffleMode();
                tracksBuilder.repeatMode = resolveRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        } else {
            if (!haveInstanceState) {
                int tracksResId = R.array.Audio487772_track_files;
                int trackTypesResId = R.array.Audio487772_track_types;

                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, trackTypesResId, tracksResId);
            }

            if (Audio487772_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors are applied after the controls stub is inflated, so the buttons and labels exist
        // to be tinted.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The dialog's scroll offset is only saved while the dialog is shown and its view exists.
     * Otherwise getInt in onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is raised before the system keeps the non-config instance, and onPause lowers
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Each section (artist, album, year, stream status, description) shows its heading, divider
     * and text only when its text is non-empty, and is hidden otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title is shown as the "track has no title" string.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll offset is applied in a posted runnable, because the
                            // scroll view has to be laid out with the new text before scrollTo has
                            // any effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch for gettingTrackItem. A live stream
            // runs StreamInfoTask when hasNewHtml accepts its URI; otherwise it goes straight to
            // showTrackInfo with an empty result.
            final AudioItem item = gettingTrackItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        gettingTrackItem = item;

                        final StreamInfoTask.DownloadListener listener =
                                new StreamInfoTask.DownloadListener() {
                                    @Override
                                    public void onDownloaded(DownloadResult result) {
                                        metadataTask = null;

                                        showTrackInfo(item, result);
                                    }

                                    @Override
                                    public void onError(String html, int errorCode) {
                                    }
                                };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    gettingTrackItem = item;

                    // The tags are not shown: the dialog gets the item's own title and
                    // description.
                    final InfoCallback listener =
                            new InfoCallback() {
                                @Override
                                public void onTrackInfo(TrackInfo result) {
                                    metadataTask = null;

                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            };

                    // An asset path is prefixed with the playlist folder when one is set. For
                    // example, folder "music" and URI "a.mp3" give "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;

                        try {
                            String uri = item.uri;
                            String fullPath = uri;

                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                fullPath = playlist.folder + "/" + uri;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(fullPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and item are cleared, and
                            // the dialog is removed and a toast shown through handler.
                            e.printStackTrace();

                            metadataTask = null;
                            gettingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        Toast.makeText(Audio487772.this,
                                                getString(R.string.metadata_unable_to_read_asset_format, item.uri),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither assets nor live streams are read by FileInfoTask
                        // from their URI.
                        FileInfoTask task = new FileInfoTask(listener);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        Toast.makeText(Audio487772.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Dialogs are created once per id and reused until removeDialog. The progress dialog can be
     * cancelled: a cancel aborts a running task and removes the dialog, but only when a task
     * exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog logDialog = new ProgressDialog(this);

            int messageId = R.string.getting_track_info;

            logDialog.setMessage(getString(messageId));
            logDialog.setIndeterminate(true);
            logDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        gettingTrackItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });

            dialog = logDialog;
        } else if (id == DIALOG_TRACK_INFO) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset. Both OK and cancel clear
            // showingTrackInfo.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            int dialogTitleId = R.string.track_info_dialog_title;

            dialog = builder.setTitle(dialogTitleId)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is pinned to the bar with its icon; otherwise it
        // is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started here, now that refreshMenuItem is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The shuffle items return false so the superclass also sees them. Repeat items return true
     * only when a playlist exists. Anything not handled falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the expand, because refreshPlaylistView
                // restores it when the rebuilt list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.share:
                String text = "";

                // With a current track in the service, the share text is built from its
                // now-playing text, and a stream URI is appended after a space. For example, title
                // "Song" on a stream gives the "listening to" text for "Song", then a space, then
                // the URI. Otherwise the playlist's current item is described.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += item1.uri;
                    }
                } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item1 = playlist.getCurrentItem();
                    text = describeTrack(item1);
                }

                // With nothing to describe, the text names the theme's entry from ThemeColors.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(intent);

                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as a startService intent with its stop action.
                    // Without a bound service nothing is sent.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this screen's playlist to the service and plays its current index, or
            // index 0 when there is no playlist, with PLAYER_TYPE 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX", index);
                    intent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.next) {
                // When the service plays this list, next goes to the service. Otherwise only the
                // local current index advances and the rows are redrawn, with no playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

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
            } else if (id == R.id.prev) {
                // Same split as next: the service moves backwards, or only the local index does.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();

                switch (repeatMode) {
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
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id, which onContextItemSelected reads back
        // as the track index. The track info entry is added only when the item exists, and the
        // ringtone entry only on devices with a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * For example, title "Blue", artist "Band", no album, year "1999" gives "Blue (Band, 1999)". A
     * stream appends its URI after a space. With no title, the URI alone is used. The result is
     * wrapped in the "listening to" string.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";

        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            if (title != null && title.length() > 0) {
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    trackName = title + " (";
                    if (haveArtist) {
                        trackName += artist;

                        if (haveAlbum) {
                            trackName += ", " + album;
                        }
                        if (haveYear) {
                            trackName += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackName += album;
                        if (haveYear) {
                            trackName += ", " + year;
                        }
                    } else if (haveYear) {
                        trackName += year;
                    }
                    trackName += ")";
                } else {
                    trackName = title;
                }

                if (item.isStream()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }

                    trackName += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and current track are saved on every pause, so a later
        // refreshPlaylistView can restore them.
        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on each start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Both services are bound under one guard, so they bind together once per start.
        // bindRequested covers the time before onServiceConnected sets serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.zalvorio.musikdj2019.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);

            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null. onStop unregisters and nulls
        // them, so each start registers exactly one instance of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvorio.musikdj2019.broadcast.STATE_CHANGED");

            filter.addAction("com.zalvorio.musikdj2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalvorio.musikdj2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalvorio.musikdj2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalvorio.musikdj2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.zalvorio.musikdj2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvorio.musikdj2019.Audio487772.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.zalvorio.musikdj2019.Audio487772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalvorio.musikdj2019.Audio487772.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalvorio.musikdj2019.Audio487772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalvorio.musikdj2019.Audio487772.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Without a service yet, this shows the stopped, "no track" state until onServiceConnected
        // runs updateProgressUi again.
        updateProgressUi();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the WRITE_SETTINGS screen opened by requestWriteSettingsAccess. If
        // access was granted and a request is still pending, the flow continues to the storage
        // permission step; otherwise the pending pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone types passed by setRingtoneWithPermission. An
        // empty grantResults, as with an interrupted request, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes handled by the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expandable list is refreshed on return to the screen: an EXPANDED status re-runs the
        // expand, and SAVED reloads anything up to one day old. Other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio487772_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The fetch task is cancelled and audioService dropped before the superclass teardown.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only while the manager is idle, so a load or expand still in progress
        // is not overwritten.
        if (playlistExpandable) {
            if (!Audio487772_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still pending, since bindRequested is set before the
        // connection arrives. bindRequested is reset in the cache branch, which that same flag
        // always enters.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
        }
        if (cacheServiceBound || bindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are dropped so the next start looks them up again. The spinner is stopped,
        // which also clears any deferred request.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio487772_activity_title);
    }

    /**
     * The item id is the track position set in onCreateContextMenu; -1 goes straight to the
     * superclass. Ringtone, notification and alarm each pass through the write-settings gate and
     * then the storage gate.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;

        int itemId = menuItem.getItemId();

        if (itemId != -1) {
            result = true;
            AudioItem item = null;

            int menuGroup = menuItem.getGroupId();

            switch (menuGroup) {
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        item = playlist.getItem(itemId);

                        if (item != null) {
                            gettingTrackItem = item;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        boolean settingsWriteable = canWriteSettings();
                        if (settingsWriteable) {
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsAccess(1, itemId);
                        }
                    }
                    break;

                case MENU_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        boolean settingsWriteable = canWriteSettings();
                        if (settingsWriteable) {
                            setRingtoneWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsAccess(2, itemId);
                        }
                    }
                    break;

                case MENU_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        boolean settingsWriteable = canWriteSettings();
                        if (settingsWriteable) {
                            setRingtoneWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsAccess(3, itemId);
                        }
                    }
                    break;

                case MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        String text = "";

                        if (playlist != null) {
                            item = playlist.getItem(itemId);

                            if (item != null) {
                                text = describeTrack(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        item = playlist.getItem(itemId);

                        if (item != null && item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                // Separate request codes from IdGenerator keep the two
                                // PendingIntents apart, because the system treats PendingIntents
                                // whose intents differ only in extras as one and the same. The
                                // play intent carries the load intent, and both go to the cache
                                // service, which starts playback after the download.
                                int requestCode = IdGenerator.next();

                                Intent playIntent = new Intent("com.zalvorio.musikdj2019.audio.action.PLAY", null,
                                        Audio487772.this, AudioService.class);

                                playIntent.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio487772_PlaylistManager.getActionPrefix());

                                String itemTitle = item.title;
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    playIntent.putExtra("com.zalvorio.musikdj2019.extra.TITLE", itemTitle);
                                }

                                Intent loadIntent = Audio487772_PlaylistManager.createLoadIntent(Audio487772.this,
                                        "Audio487772_playlist.json");

                                int loadRequestCode = IdGenerator.next();

                                PendingIntent pendingLoadIntent = PendingIntent.getService(Audio487772.this, loadRequestCode, loadIntent, 0);

                                playIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                                PendingIntent pendingPlayIntent = PendingIntent.getService(Audio487772.this, requestCode, playIntent, 0);
                                if (pendingPlayIntent != null) {
                                    // With the cache service bound the download is started
                                    // directly. Otherwise a DOWNLOAD intent asks the service to
                                    // autoplay afterwards through pendingPlayIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.uri, false, true, pendingPlayIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DOWNLOAD", null,
                                                Audio487772.this.getApplicationContext(), AudioCacheService.class);

                                        cacheIntent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", item.uri);
                                        cacheIntent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                                        startService(cacheIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(Audio487772.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        item = playlist.getItem(itemId);

                        // Plain download skips live streams and items that are not downloadable,
                        // and does not autoplay when it falls back to the intent.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri);
                            } else {
                                Intent intent = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", item.uri);
                                intent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item.uri);
                            } else {
                                Intent intent = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", item.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case MENU_RESET:
                    if (audioService != null && playlist != null) {
                        boolean isChangingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean haveChange = false;

                        // If the row is the service's current track in this playlist, playback
                        // rewinds to 0 and the cached size is reset. For any other row only the
                        // cached size is reset, which needs the cache service. Rows are redrawn
                        // only when something changed.
                        if (isChangingPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }

                            haveChange = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);

                            haveChange = true;
                        }

                        if (haveChange) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_PLAY:
                case MENU_PLAY_TRACK:
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isChangingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                        // Stop and pause act only on the service's current track of this playlist.
                        // Other rows are ignored.
                        if (isChangingPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;

                case MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean isChangingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (isChangingPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;

                default:
                    result = false;
                    break;
            }
        }

        // Unknown groups return false here and are passed to the superclass.
        if (!result) {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
        // A background of -1 leaves the controls' color unchanged, but the primary color is still
        // applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }
}
