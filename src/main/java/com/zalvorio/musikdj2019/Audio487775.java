/*
 * Runs a playlist screen that shows tracks in a RecyclerView and controls playback through
 * AudioService, with AudioCacheService handling downloads. Both services are bound in onStart and
 * unbound in onStop, and the activity keeps its seek bar, time labels, play/pause buttons and
 * shuffle/repeat indicators in step with the service's state broadcasts. When the tracks include
 * online files, the list is marked expandable and is loaded, expanded and saved by
 * Audio487775_PlaylistManager through service intents. The manager passes the list back through
 * its static current-playlist slot and announces it with local broadcasts that
 * PlaylistManagerReceiver applies. Each track has a context menu to show info, share, manage the
 * cache, or set the track as a ringtone, notification or alarm sound. Setting a sound first passes
 * the system write-settings check and then the storage permission check, and the request code and
 * track index wait in two fields across those steps.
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
 * Activity Audio487775 is an audio player that can play a list of audio items,
 * which can be embedded in the app or streamed from internet servers. Tracks
 * can be cached locally and set as ringtone, notification or alarm sound from
 * context menus.
 */
public class Audio487775 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuCreator {

    /**
     * ID for <i>Set Sound</i> context menu group for ringtones.
     */
    private static final int SET_RINGTONE_GROUP_ID = 1;

    /**
     * ID for <i>Set Sound</i> context menu group for notifications.
     */
    private static final int SET_NOTIFICATION_GROUP_ID = 2;

    /**
     * ID for <i>Set Sound</i> context menu group for alarms.
     */
    private static final int SET_ALARM_GROUP_ID = 3;

    /**
     * ID for <i>Share</i> context menu group.
     */
    private static final int SHARE_GROUP_ID = 4;

    /**
     * ID for <i>Track Info</i> context menu group.
     */
    private static final int DFTAR_ISI_GROUP_ID = 6;

    /**
     * ID for the context menu group that downloads a track to the cache and plays it.
     */
    private static final int PLAY_FROM_CACHE_GROUP_ID = 11;

    /**
     * ID for <i>Add To Phone Cache</i> context menu group.
     */
    private static final int ADD_TO_PHONE_CACHE_GROUP_ID = 12;

    /**
     * ID for <i>Add To SD Card Cache</i> context menu group.
     */
    private static final int ADD_TO_SD_CARD_CACHE_GROUP_ID = 13;

    /**
     * ID for <i>Play From Start</i> context menu group.
     */
    private static final int PLAY_FROM_START_GROUP_ID = 14;

    /**
     * ID for <i>Resume Playback</i> context menu group.
     */
    private static final int PLAY_RESUME_GROUP_ID = 15;

    /**
     * ID for <i>Pause Playback</i> context menu group.
     */
    private static final int PAUSE_GROUP_ID = 16;

    /**
     * ID for <i>Stop Playback</i> context menu group.
     */
    private static final int STOP_GROUP_ID = 17;

    /**
     * ID for <i>Replay From Beginning</i> context menu group.
     */
    private static final int REPLAY_GROUP_ID = 18;

    /**
     * ID for <i>Remove From Phone Cache</i> context menu group.
     */
    private static final int REMOVE_FROM_PHONE_CACHE_GROUP_ID = 19;

    private static boolean autoStartEnabled = true;

    /* Parent activity determination */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Toolbar background color.
     */
    private int toolbarColor;

    /**
     * Text currently shown as the track title.
     */
    private String statusText;

    /**
     * The service that plays audio and broadcasts the status. Can be null if not connected.
     */
    private AudioService audioService;

    /**
     * Receiver for listening to status broadcasts from AudioService when it's playing.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * True from the cache connection's onServiceConnected until onServiceDisconnected or onStop.
     * onStop also unbinds the cache connection when only bindRequested is set, so a bind made
     * before the callback ran is still undone.
     */
    private boolean cacheBound;
    /**
     * Cache service taken from cacheConnection's binder. The context-menu cache actions call it
     * directly when it is set; while it is null they start AudioCacheService with an intent that
     * carries the same URI instead.
     */
    private AudioCacheService audioCacheService;

    /**
     * Receiver for listening to status broadcasts from SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receiver for listening to status broadcasts from the playlist manager.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate. All three receivers register with it in onStart and unregister in
     * onStop, so this activity sees service and playlist broadcasts only while it is started.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Background cache reconciliation task. onStop cancels it with interruption and clears the
     * field, so a later start needs a new instance.
     */
    private CacheSyncTask cacheTask;

    /*
     * Info dialog elements.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState reads it from the live dialog while
     * the dialog shows, onPrepareDialog restores it, and showTrackInfo resets it to 0 for freshly
     * fetched info.
     */
    int trackInfoScrollY;
    /**
     * Text for each info dialog field, filled by setTrackInfo and carried across recreation in the
     * saved state. onPrepareDialog hides the heading, rule line and text of any field whose value
     * is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
           trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable so a recreated activity knows a fetch was running, and it is cleared when the
     * result is shown, when the fetch is cancelled, and in onDestroy.
     */
    AudioItem pendingInfoItem;
    /**
     * The task that gets information about tracks. Should be null unless needed.
     */
    TrackInfoTask infoTask;

    /**
     * Url of the most recent stream that failed to yield the desired information.
     */
    volatile String lastBadHtml;

    /**
     * Set to true if the playlist contains online tracks and can be expanded.
     */
    private boolean playlistExpandable;

    /**
     * Set to true if the first track should be played as soon as possible.
     */
    private boolean autoPlayPending;

    /**
     * Set while the activity is retaining its state for a configuration change.
     */
    private boolean retainingConfig;

    /**
     * A {@link android.support.v7.widget.RecyclerView RecyclerView} view to display the
     * tracks of the playlist.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager associated with recyclerView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item to use for the refresh indicator. Will be null if the item isn't present.
     */
    private MenuItem refreshMenuItem;

    /** Flag to indicate when a progress action is in progress. */
    private boolean progressActive;

    /**
     * Flag to indicate when the refresh option should be available in the options
     * menu.
     */
    private boolean refreshNeeded;

    /** Flag to indicate when the track info dialog is showing. */
    boolean showingTrackInfo;

    /**
     * The current playlist. The same playlist is also displayed by
     * {@link #recyclerView recyclerView}.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AdHolder cacheListener;

    /**
     * Type of player to use for streaming audio.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * The control views are looked up lazily and cached. onStop drops seekBar and titleView, so
     * both are found again after the next start instead of pointing at views from an earlier
     * layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Also set to null by playTrack. The next updateSeekBar then treats the title as not shown and
     * replaces it with the service's now-playing text.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet chosen, and onCreate replaces it with ThemeColors.getDefault. Share
     * messages fall back to the name of this color when no track text is available.
     */
    int accentColor = -1;

    /*
     * These variables record the type of sound to set and the track while this
     * activity waits for the result of the permission request.
     */
    private int pendingPermRequest = -1;
    /**
     * Holds the track index while pendingPermRequest holds request code 1, 2 or 3, as long as a
     * sound request waits for a permission answer. A value of -1 in either field means nothing is
     * pending. Both are reset once the request runs, is declined or is cancelled.
     */
    private int pendingPermType = -1;

    /**
     * One Toast reused by showToast, so a new mode message replaces the text already on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for playback controls, time labels and indicators of modes that are on.
     * applyThemeColors replaces it with either the toolbar theme's text color or the foreground
     * color from the toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for indicators of modes that are off. applyThemeColors derives it from activeColor
     * through the toolbar theme's secondary color; if that theme can't be resolved, it copies
     * activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * True between onServiceConnected and onServiceDisconnected of serviceConnection, and cleared
     * when onStop unbinds.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop. It keeps onStart from binding
     * twice, and it makes onStop unbind even when the connection callback has not run yet.
     */
    private boolean bindRequested = false;

    /**
     * These flags decide which context-menu items onCreateContextMenu adds. onContextItemSelected
     * checks them again before acting. shareVisible decides whether the toolbar share item is
     * pinned or removed.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Flipped on each blink tick. A tick that sees true shows the time view, and a tick that sees
     * false hides it, so the label alternates on every tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created during construction on the main thread. It is used to post dialog removal and the
     * dialog switch back to that thread from info-task callbacks and from onPrepareDialog.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once
     * both the playlist and the service exist, either in onServiceConnected or in
     * refreshPlaylistView, and then set back to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;

    //---------------------------------------------------------------------------------
    //      Service connections
    //---------------------------------------------------------------------------------

    /**
     * This connection binds the activity to AudioService.
     */
    private ServiceConnection serviceConnection
            = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // The binder only carries a reference to the service, and the value unwrapped from it
            // can be null. The checks further down in this method test audioService before using
            // it.
            audioService
                = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Marked bound before the view refresh, so updateSeekBar and later clicks see the new
            // service state.
            serviceBound = true;
            // Update the view
            updateSeekBar();

            // Blink the time display if this playlist is paused
            if (audioService != null && isPlayingPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A connection that finds this playlist paused starts the blinking that a Paused
                // broadcast would have started, because that broadcast may have arrived while the
                // activity was stopped.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconcile the two playlists. The service may still hold this list from an earlier
            // session, possibly with a different current track and state than the one the activity
            // just built or loaded.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    // Service has a current playlist: use its instance if it's the same list
                    if (playlist.isSameAs(current)) {
                        // Adopting the service's instance means the activity and the service share
                        // one current index and one player state from here on.
                        playlist = current;
                        // Retries and auto play are reset on the service before any play request
                        // made just below.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // Refresh the playlist view
                        TrackListAdapter adapter
                                = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // Service has no current playlist: Load it
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent takes precedence over autoPlayPending.
                // Both are cleared so playback starts once: for example, AutoPlayTrack=4 plays
                // index 4, then autoPlayTrack returns to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Redraws the shuffle and repeat indicators once the service has connected.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; the audioService field keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection
            = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Unwrap the cache service from the binder's reference before the bound flag is set.
            audioCacheService
                = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The service is given the shared cache file name first, and this activity's own cache
            // file is loaded and merged afterwards.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio487775_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The listener held for the cache service is released together with the binding.
            cacheListener = null;
        }
    };

    /**
     * Timer controller to blink time display when playing pauses.
     */
    private BlinkController blinkTimer
        = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Ticks are ignored until setCurrentTime has looked up and cached the time view.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(
                        titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkOn = ! titleBlinkOn;
                }
            }
        });

    /**
     * This runnable updates the seek bar and the current time once a second while
     * the track is playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Stops the loop when the service reference has been dropped, for example after
            // onDestroy.
            if (audioService == null) {
                return;
            }
            // onStop sets seekBar to null, which also ends this loop on its next tick.
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position yet, so the label shows 0:00 instead of a
                // formatted value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // The runnable reschedules itself one second later only while the service reports
                // playing. A pause or stop therefore ends the loop, and a later Playing broadcast
                // restarts it through updateSeekBar.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    private static String getEventPrefix() {
        // Builds the analytics event prefix: "Audio" lower-cased gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static ParentChecker whether a parent activity can be reached for the
        // "material" theme.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio487775_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the views onCreate looks up: the music_controls stub, the
        // recycler (used without a null check), and contentAdLayout for ads.
        setContentView(R.layout.audio_main);
    }

    //---------------------------------------------------------------------------------
    //      Toolbar
    //---------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareVisible set, the share item is pinned to the toolbar with its own icon;
        // otherwise it is taken out of the menu.
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshNeeded is true for expandable playlists. The refresh item is then kept, and a
        // reference to it is stored so startProgressUpdates can expand it as an action view.
        if (refreshNeeded) {
            // Get the refresh menu item to show the
            // progress if a playlist is being refreshed
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed left progressActive true. The indicator is
            // started now that the item is available.
            if (progressActive) {
                startProgressUpdates();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(
            inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done;
        // done is true when this method handled the item. Otherwise the base class gets the item
        // at the end.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This menu action only shows a toast that there is no current track.
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG)
                     .show();
                done = true;
                break;
            }
            case R.id.refresh: {
                // Saves the visible list position before asking the manager to expand.
                // refreshPlaylistView can then scroll back to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                done = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat choices count as handled only while a playlist exists; without one, the
                // base class sees the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                    break;
                }
                done = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                    break;
                }
                done = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                    break;
                }
                done = false;
                break;
            }
            case R.id.share: {
                // The share text is tried in this order: the service's now-playing text (unless it
                // is the no-track placeholder), plus the stream URI when the current item is a
                // stream; otherwise a description of this list's current track; otherwise a
                // message naming the accent color.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title. For example, title
                    // "Song" with a stream item gives the listening_to text for "Song", a space,
                    // then the item's URI.
                    if (trackTitle != null && trackTitle.length() > 0
                            && ! trackTitle.equals(
                            getString(R.string.no_track))) {
                        message = getString(R.string.listening_to,
                                            trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isStream()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(
                        playlist.getCurrentItem());
                }
                // Nothing described a track, so the message names the accent color through
                // ThemeColors.getName.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                                        ThemeColors.getName(this, accentColor));
                }
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                done = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Shuffle choices from the menu are applied without a toast, and done stays false,
                // so the base class also receives the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                done = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                done = false;
                break;
            }
            case R.id.stop: {
                // The stop intent uses the action string the service reports and targets the
                // service's own class, so it reaches the running service as a start command.
                if (audioService != null) {
                    Intent stopIntent
                        = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(stopIntent);
                }
                done = true;
                break;
            }
            default: {
                done = false;
                break;
            }
        }
        // Items not handled above fall through to the base class, which decides the return value.
        return done || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the current shuffle mode and repeat mode as menu items
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        // In the shuffle submenu, the radio item that matches the current shuffle mode is checked.
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ?   R.id.shuffle_mode_off
                        :   R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS leaves the off item checked.
                int mode = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        mode = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem repeatModeItem = repeatModeSubMenu.findItem(mode);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    //---------------------------------------------------------------------------------
    //      Menus
    //---------------------------------------------------------------------------------

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // A menu is built only for a valid index. Every entry stores the track position as its
        // item ID and the action as its group ID, and onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // Fill in the header
            if (item != null) {
                // Only a non-null item gets a title header and the info entry; a null item gets
                // the generic header instead.
                menu.setHeaderTitle(item.title);
                menu.add(DFTAR_ISI_GROUP_ID,
                         position,
                         0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Add the menu items that are enabled
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(SET_RINGTONE_GROUP_ID,
                         position,
                         0,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(SET_NOTIFICATION_GROUP_ID,
                         position,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(SET_ALARM_GROUP_ID,
                         position,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_GROUP_ID,
                         position,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID holds the position of the track in the playlist
        final int itemId = item.getItemId();
        // -1 is not a track position, so such items go to the base class unchanged.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case DFTAR_ISI_GROUP_ID: {
                // Info stores the track, then shows dialog 3, the progress dialog. Its
                // onPrepareDialog starts the fetch for pendingInfoItem.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null) {
                        pendingInfoItem = item1;
                        showDialog(3);
                    }
                }
                break;
            }
            case SET_RINGTONE_GROUP_ID: {
                // Sound entries first need the system write-settings grant. Request codes 1, 2 and
                // 3 later become sound types 1, 2 and 4 (ringtone, notification, alarm) in
                // startRingtoneRequest.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case SET_NOTIFICATION_GROUP_ID: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case SET_ALARM_GROUP_ID: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case SHARE_GROUP_ID: {
                // Shares a description of the long-pressed track rather than the one playing. A
                // missing playlist or item gives an error toast and no share intent.
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(itemId);
                        if (clickedItem != null) {
                            String message = describeTrack(clickedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ThemeColors.getName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                                .show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case PLAY_FROM_CACHE_GROUP_ID: {
                // Asks the cache to download this track and then fire a PendingIntent that makes
                // AudioService play it from this playlist. Live streams and items that are not
                // downloadable are skipped.
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(itemId);
                    if (clickedItem != null
                        && clickedItem.isDownloadable()
                        && ! clickedItem.type.isLiveStream()) {
                        // A fresh request code per request keeps this PendingIntent from matching
                        // an earlier one. PendingIntents whose intents differ only in extras would
                        // otherwise be treated as the same one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String serviceName = clickedItem.title;
                        // Have AudioService play this item once it's downloaded
                        Intent serviceIntent3
                            = new Intent(
                                "com.zalvorio.musikdj2019.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        serviceIntent3.putExtra(
                            "com.zalvorio.musikdj2019.extra.TRACK_INDEX",
                            itemId);
                        serviceIntent3.putExtra(
                            "com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent3.putExtra(
                                "com.zalvorio.musikdj2019.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        serviceIntent3.putExtra(
                            "com.zalvorio.musikdj2019.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio487775_PlaylistManager.getActionPrefix());
                        // The title extra is added only when it is non-null and non-empty.
                        if (serviceName != null
                            && ! serviceName.isEmpty()) {
                            serviceIntent3.putExtra(
                                "com.zalvorio.musikdj2019.extra.TITLE",
                                serviceName);
                        }
                        // Intent to reload the playlist before playing
                        Intent reloadIntent
                            = Audio487775_PlaylistManager.createLoadIntent(
                                this,
                                "Audio487775_playlist.json");
                        // The reload request is wrapped in its own PendingIntent with another
                        // fresh request code, so it doesn't replace the play intent, and it
                        // travels inside the play intent's extras.
                        serviceIntent3.putExtra(
                            "com.zalvorio.musikdj2019.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                reloadIntent,
                                0));
                        PendingIntent playIntent2
                            = PendingIntent.getService(
                                this,
                                requestCode,
                                serviceIntent3,
                                0);
                        // If no PendingIntent came back, an error toast is shown and nothing is
                        // downloaded.
                        if (playIntent2 != null) {
                            // With the cache service bound, it is called directly. Otherwise
                            // AudioCacheService is started with a DOWNLOAD intent that carries the
                            // URI, autoplay true and the same play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                    clickedItem.uri,
                                    false,
                                    true,
                                    playIntent2);
                            } else {
                                Intent serviceIntent
                                    = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                    "com.zalvorio.musikdj2019.extra.FROM_URI",
                                    clickedItem.uri);
                                serviceIntent.putExtra(
                                    "com.zalvorio.musikdj2019.extra.AUTOPLAY",
                                    true);
                                serviceIntent.putExtra(
                                    "com.zalvorio.musikdj2019.extra.AUTOPLAY_INTENT",
                                    playIntent2);
                                startService(serviceIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            }
            case ADD_TO_PHONE_CACHE_GROUP_ID: {
                // Queues a download without playback, under the same rules as above: the item must
                // be downloadable and not a live stream.
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(itemId);
                    if (clickedItem != null
                            && clickedItem.isDownloadable()
                            && ! clickedItem.type.isLiveStream()) {
                        // While unbound, the service is started with autoplay false; once bound,
                        // the download is started directly.
                        if (audioCacheService == null) {
                            Intent serviceIntent
                                = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                            serviceIntent.putExtra(
                                "com.zalvorio.musikdj2019.extra.FROM_URI",
                                clickedItem.uri);
                            serviceIntent.putExtra(
                                "com.zalvorio.musikdj2019.extra.AUTOPLAY",
                                false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.startDownload(clickedItem.uri);
                        }
                    }
                }
                break;
            }
            case ADD_TO_SD_CARD_CACHE_GROUP_ID: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem clickedItem = playlist.getItem(itemId);
                    if (clickedItem != null) {
                        audioCacheService.cancelDownload(clickedItem.uri);
                    }
                }
                break;
            }
            case PLAY_FROM_START_GROUP_ID:
            // Play from start and resume go through the same path, playTrack with the stored
            // position.
            case PLAY_RESUME_GROUP_ID: {
                playTrack(itemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case PAUSE_GROUP_ID: {
                // Pause takes effect only when the service plays this playlist and the chosen row
                // is its current track; other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent
                        = new Intent(audioService.getPauseAction(),
                                     null,
                                     this,
                                     audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case STOP_GROUP_ID: {
                // Stop follows the same rule as pause: this playlist must be the service's and the
                // row must be its current track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent
                        = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case REPLAY_GROUP_ID: {
                // For the current track of a playing list, the service seeks to 0. In both
                // branches, the cache item's recorded size is reset to 0 when the cache service is
                // bound, and the rows are redrawn only if one of those things happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(
                                playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(
                            playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter
                            = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case REMOVE_FROM_PHONE_CACHE_GROUP_ID: {
                // Deletes the cached copy. While unbound this goes through a DELETE intent to
                // AudioCacheService, otherwise through deleteCached directly.
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(itemId);
                    if (clickedItem != null) {
                        if (audioCacheService == null) {
                            Intent serviceIntent
                                = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(
                                "com.zalvorio.musikdj2019.extra.FROM_URI",
                                clickedItem.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCached(clickedItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                // Unknown groups go to the base class; every handled group ends with true below.
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    //---------------------------------------------------------------------------------
    //      Lifecycle methods
    //---------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio487775_activity_title);

        // Inflate the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        // Inflate the controls into the stub. NO_ID keeps the root ID from the controls layout
        // itself, and the stub is hidden if inflation returns nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the playback buttons
        if (playButton == null) {
            // The play and pause buttons are looked up once and cached; updatePlayPauseButtons
            // uses the same lazy lookup.
            playButton = (ImageButton)this
                    .findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this
                    .findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // The prev, next and indicator buttons all route to onClick, which tells them apart by
        // view ID.
        ImageButton prevButton = (ImageButton)this
            .findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this
            .findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleModeButton = (ImageButton)this
                .findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton = (ImageButton)this
                .findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size means adapter content changes don't change the RecyclerView's own size, so it
        // can skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the color as unset, so a default accent is chosen only once.
        if (accentColor == -1) {
            accentColor = ThemeColors.getDefault(this);
        }

        //--Restore instance state

        boolean pendingTrackInfo;
        // A non-null pending item means a fetch was running. That counts as pending track info
        // even when the dialog flag was saved as false.
        if (savedInstanceState != null) {
            pendingTrackInfo
                    = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = pendingTrackInfo;
            // Keys must match the ones onSaveInstanceState writes, including the "LastBad7Html"
            // spelling.
            lastBadHtml
                    = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem
                    = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle
                    = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum
                    = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist
                    = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear
                    = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast
                    = savedInstanceState.getString(
                "TrackInfoShoutcast");
            trackInfoDescription
                    = savedInstanceState.getString(
                "TrackInfoDescription");
            trackInfoScrollY
                    = savedInstanceState.getInt(
                "TrackInfoScrollY", 0);
            // A saved title is shown again at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // progressActive restores a refresh indicator that was waiting for the menu item to
            // exist.
            progressActive = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean(
                "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
        } else {
            pendingTrackInfo = false;
        }

        Intent bundledIntent = this.getIntent();
        if (bundledIntent != null) {
            // -1 when the extra is absent, which means no automatic playback.
            autoPlayTrack
                = bundledIntent.getIntExtra(
                    "AutoPlayTrack", -1);
            bundledIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        //-- Set up list

        // If the playlist manager is loading or expanding the list, wait until it
        // broadcasts the result.
        if (! Audio487775_PlaylistManager.isLoadingOrExpanding(
                this)) {
            // When the manager is idle, the source is chosen here. Expandable lists load their
            // saved JSON through the manager, and other lists are built from resource arrays right
            // away.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio487775_track_types,
                R.array.Audio487775_track_files);
            if (playlistExpandable) {
                // The load accepts a saved file up to 86400000 ms (24 hours) old. While info is
                // showing or pending, 0 is passed instead.
                refreshNeeded = true;
                // While track info is shown or pending, load the saved playlist
                // regardless of its age
                loadPlaylist(
                    ! showingTrackInfo && ! pendingTrackInfo
                    ? 86400000L
                    : 0L);
            } else {
                // No online files: create and display the playlist from
                // static arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same name and id as expandPlaylist uses, built from the file, title, description
                // and type arrays in that order.
                builder.name = "Audio487775/playlist_10";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(
                        this,
                        R.array.Audio487775_track_files,
                        R.array.Audio487775_track_titles,
                        R.array.Audio487775_track_descriptions,
                        R.array.Audio487775_track_types);
                tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // The list takes the stored shuffle and repeat modes, so a rebuilt list keeps the
                // user's choice.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                // The adapter is created or updated right away, with no manager broadcast to wait
                // for.
                refreshPlaylistView();
            }
        } else {
            // During a manager operation, a fresh start works out expandability again, while a
            // recreated activity keeps the saved flag. The list itself arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                refreshNeeded
                    = playlistExpandable
                    = Playlist.isExpandable(this,
                            R.array.Audio487775_track_types,
                            R.array.Audio487775_track_files);
            }
            // Resumes the refresh indicator if an expand was already under way.
            if (Audio487775_PlaylistManager.isExpanding(this)) {
                startProgressUpdates();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(
            this, (LinearLayout)findViewById(
                R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(
            WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Left at -1 if no default display is returned.
            rotation = display.getRotation();
        }
        // -1 means no swatch color yet, so the tints come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch runs; its presence tells onCreate that info was
        // pending.
        if (pendingInfoItem != null) {
            outState.putParcelable(
                "GettingTrackInfo",
                pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",
                            showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows. Otherwise the key
        // is not written and onCreate reads the default 0.
        if (showingTrackInfo
            && trackInfoView != null) {
            // Save the scroll position so the dialog can be scrolled back to the same
            // place if it is recreated
            View scrollView = trackInfoView
                .findViewById(R.id.scrollview);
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
        // Saving progressActive lets a recreated activity start the indicator again once the menu
        // exists.
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
    public void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent(
                "com.zalvorio.musikdj2019.audio.action.START",
                null,
                this, AudioService.class);
            bindIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Listen for broadcasts
        if (audioReceiver == null) {
            // Receivers are created only when absent, so a second onStart without an onStop
            // between them doesn't register twice.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalvorio.musikdj2019.broadcast.STATE_CHANGED");
            filter.addAction("com.zalvorio.musikdj2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalvorio.musikdj2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalvorio.musikdj2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalvorio.musikdj2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalvorio.musikdj2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalvorio.musikdj2019.Audio487775.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalvorio.musikdj2019.Audio487775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalvorio.musikdj2019.Audio487775.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalvorio.musikdj2019.Audio487775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalvorio.musikdj2019.Audio487775.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls from the service reference already held, before any new
        // connection callback arrives.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning after onStop, expandable lists follow the manager's status. An expanded list
        // is expanded again, and a saved list is reloaded if it is at most 86400000 ms old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio487775_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a retained configuration change; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the request to modify system settings
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1
                    && pendingPermType != -1) {
                    startRingtoneRequest(
                        pendingPermRequest,
                        pendingPermType);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        }
        super.onActivityResult(
            requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the pending item, so nothing later tries to
        // prepare dialogs for this destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same container that onCreate used.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    //---------------------------------------------------------------------------------
    //      Controls
    //---------------------------------------------------------------------------------

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save current position
        saveListPosition();

        // Cleared here so the flag only covers a change that has not yet paused the new instance.
        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable
            && ! Audio487775_PlaylistManager.isSavingOrExpanding(
                    this)) {
            // Expandable lists are saved when the activity leaves the screen, unless the manager
            // is already saving or expanding.
            savePlaylist();
        }

        // The cache sync task is cancelled with interruption and cleared.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is cleared with the cache binding, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            // Unbinding also runs when only a bind was requested, because bindService already
            // registered the connection.
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // bindRequested is cleared here, together with the cache binding, so the next onStart
        // binds both services again.
        if (cacheBound || bindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            bindRequested = false;
        }

        // Release receivers
        if (audioReceiver != null) {
            // Each receiver is unregistered and set to null, so onStart creates and registers a
            // new one.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drops cached views so the next start looks them up again.
        titleView = null;
        seekBar = null;

        // Stop updating progress
        stopProgressUpdates();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 are the storage requests from startRingtoneRequest, and a grant maps them
        // to sound types 1, 2 and 4. For example, code 3 granted with pendingPermType 5 sets track
        // 5 as the alarm sound.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the outcome, so a later answer can't reuse it.
        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    @Override
    public void onClick (View v) {
        if (v != null) {
            final int viewId = v.getId();
            // Play hands this playlist to the service and plays its current index, or 0 without a
            // playlist, with player type 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent
                        = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra(
                        "com.zalvorio.musikdj2019.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(
                        "com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent
                        = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent
                        = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // If this list is playing, go to the previous track
                if (isPlayingPlaylist()) {
                    Intent prevIntent
                        = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }

            } else if (viewId == R.id.next) {
                // If this list is playing, go to the next track
                if (isPlayingPlaylist()) {
                    Intent nextIntent
                        = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // A MANUAL advance reason is passed, just as a button press would.
                    playlist.next(
                        Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
                // new mode.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------------
    //      Dialogs
    //---------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 is the track info dialog and dialog 3 is the progress dialog shown while info
        // is fetched.
        switch (id) {
            case 2: {
                // Create the track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info,
                    null);
                // Both OK and cancel clear showingTrackInfo, so a closed dialog is not saved as
                // showing.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                // Get track info progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so it is built anew next time.
                // Without a running task, cancelling only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
         }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView2;
        switch (id) {
            case 2: {
                // Fields are filled only while showingTrackInfo is set and the view exists. Each
                // field's heading, rule line and text are shown together for a non-empty value and
                // hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = trackInfoView.findViewById(
                            R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the no-title text instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView2 = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoAlbum);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView2 = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoDescription);
                            textView2.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView
                                = trackInfoView.findViewById(
                                    R.id.scrollview);
                            // The scroll is restored in a posted runnable, after the description
                            // text has been laid out, because scrollTo before layout has nothing
                            // to scroll.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // showDialog calls onPrepareDialog each time, even for a dialog that already
                // exists, so every showDialog(3) starts a new fetch here.
                final AudioItem item = pendingInfoItem;
                // Live streams are queried through StreamInfoTask unless their URL equals
                // lastBadHtml. A URL that failed before goes straight to the dialog with an empty
                // result.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Get the stream's status unless this stream failed before
                        if (isNewHtml(item.uri)) {
                            pendingInfoItem = item;
                            // A successful download opens the info dialog with the stream's
                            // status. An error leaves the progress dialog until the user cancels
                            // it.
                            StreamInfoTask.DownloadListener streamListener = new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onDownloaded(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String html, int errorCode) {
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                            return;
                        }
                        // Opens the info dialog with an empty result: only the item's title and
                        // description.
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }
                    pendingInfoItem = item;
                    // Asset and file tracks share this callback. Their tags are not shown, and the
                    // dialog uses the item's own title and description.
                    InfoCallback result = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Tags go to the stream formatter, which shows the item's own title
                            // and description.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(result);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // For example, folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3"; a null or empty folder opens the uri as it is.
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName
                                    : fileName;
                            assetTask.execute(
                                    new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // A missing asset clears the fetch and posts removal of the progress
                            // dialog, so the removal runs after this prepare call has returned.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Every other item is read by FileInfoTask from its URI.
                    FileInfoTask fileTask = new FileInfoTask(result);
                    infoTask = fileTask;
                    fileTask.execute(item.uri);
                    return;
                }
                // With no pending item there is nothing to fetch, and the progress dialog is
                // removed on a later turn of the message loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Close the progress dialog and show the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The fetch state is cleared at once. The dialog switch is posted to the handler's thread:
        // close the progress dialog, fill the fields, reset the scroll, then show dialog 2.
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fill in the track info dialog fields from a stream's status.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastInfo;
        // Only a non-empty result adds stream status. For example, a stream title "Live Set" makes
        // the title the item title, two line separators, then "Live Set".
        if (result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getStreamTitle().length() > 0
                    ? item.title + separator + separator + result.getStreamTitle()
                    : item.title;
            // The status block has one line each for online or offline, current and unique
            // listeners, peak, maximum and bitrate, joined with the platform line separator.
            shoutcastInfo = new StringBuilder()
                    .append(getString(result.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners),
                            Integer.valueOf(result.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are set to empty on this path, which hides those fields. The
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    //---------------------------------------------------------------------------------
    //      Preferences
    //---------------------------------------------------------------------------------

    private SharedPreferences getPrefs() {
        // Private shared preferences that store the shuffle and repeat modes, written by
        // setShuffleMode and setRepeatMode.
        return getSharedPreferences("com.zalvorio.musikdj2019.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the shuffle mode of this activity.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // loadShuffleMode returns null only when no preferences object is available. In that case
        // the playlist's mode, then the service's, then SEQUENTIAL is used.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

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

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getPrefs();
        // A missing key reads as SEQUENTIAL. valueOf throws IllegalArgumentException if a stored
        // name matches no constant.
        return settings != null
            ? Playlist.ShuffleMode.valueOf(
                settings.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    /**
     * Get the repeat mode of this activity.
     * @return The saved repeat mode; otherwise the playlist's mode, the audio
     * service's mode, or
     * {@link Playlist.RepeatMode#OFF Playlist.RepeatMode.OFF}, in this order.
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
     * Load the repeat mode from the shared preferences.
     * @return The saved mode, or null if there are no preferences.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getPrefs();
        // A missing key reads as OFF; an unknown stored name makes valueOf throw.
        return settings != null
            ? Playlist.RepeatMode.valueOf(
                settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()))
            : null;
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences from getPreferences, not the mode file, and scrolls
        // to the saved first row (0 if none is saved).
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state name and current track index are saved next to the row.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    //---------------------------------------------------------------------------------
    //      Visual feedback
    //---------------------------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 means the swatch gave no background. The controls keep their color, but the tints
        // below are still updated.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            // The lookup expects the inflated controls root to be a LinearLayout with the
            // music_controls ID.
            LinearLayout controls
                    = findViewById(
                R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fgColor);
    }

    private void applyThemeColors(int fgColor) {
        int color;

        // Without a color, take the active color from the toolbar theme
        if (fgColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this,
                        theme));
                activeColor = color;
            }
        } else {
            activeColor = fgColor;
        }
        // inactiveColor starts equal to activeColor and becomes the theme's secondary color when
        // the theme resolves.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor
                    = ThemeUtils.getSecondaryColor(
                    ThemeUtils.resolveTheme(this, theme),
                    activeColor);
        }

        // Playback buttons and time labels get the active tint. The shuffle and repeat indicators
        // get the inactive tint until their update methods recolor them for the current mode.
        ImageView playView = findViewById(
            R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(
            R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(
            R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView timeView = findViewById(
            R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        ImageView prevView = findViewById(
            R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(
            R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleMode = findViewById(
            R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setColorFilter(inactiveColor,
                PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatMode = findViewById(
            R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setColorFilter(inactiveColor,
                PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(
            R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Update the time seek bar.
     */
    private void updateSeekBar() {
        // The seek bar is looked up again on each call, because onStop may have cleared the cached
        // one.
        seekBar = findViewById(
            R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only while the service plays this playlist; otherwise the branch
            // at the end resets them to a no-track display.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress uses the same units as
                    // getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());

                    // Change the title to the current track if none is shown
                    if (titleView == null
                        || statusText == null
                        || statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);

                    int totalTime = audioService.getDuration();
                    // -1 means the duration is unknown, and the total time label then shows 0:00.
                    setTotalTime(totalTime != -1
                        ? TimeFormatter.format(totalTime)
                        : "0:00");

                    // Starts the one-second progress loop when the service is already playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only on this playlist's track. Programmatic
                // progress changes don't seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Nothing of this playlist is playing
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeDisplay();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reset the seek bar and the current time to the start.
     */
    private void resetProgress() {
        // Looks the bar up if onStop cleared it.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this list; exactly one of the two buttons is visible when
        // both exist.
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)this
                    .findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this
                    .findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String time) {
        // Cached once found, which also lets the blink runnable and showTimeDisplay reach the
        // view.
        TextView currentTimeTextView
            = currentTimeView == null
            ? (TextView) this
            .findViewById(R.id.time_current)
            : currentTimeView;
        if (currentTimeTextView != null) {
            currentTimeTextView.setText(time);
            currentTimeView = currentTimeTextView;
        }
    }

    private void setTotalTime(String time) {
        TextView totalTimeTextView
            = totalTimeView == null
            ? (TextView) this
            .findViewById(R.id.time_total)
            : totalTimeView;
        if (totalTimeTextView != null) {
            totalTimeTextView.setText(time);
            totalTimeView = totalTimeTextView;
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even if the view is missing, so saved state and the checks against
        // the no-track text see the latest title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) this
                .findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stop blinking and show the current time.
     */
    private void showTimeDisplay() {
        // Stops the blinking and leaves the time visible, which is the state that Preparing,
        // Stopped and Playing broadcasts expect.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startProgressUpdates() {
        boolean pending;
        // If the refresh item exists, its action view expands now and nothing stays pending.
        // Otherwise progressActive stays true, so onCreateOptionsMenu starts the indicator later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Start when the menu item is available
            pending = true;
        }
        progressActive = pending;
    }

    private void stopProgressUpdates() {
        // Collapses the action view if present; progressActive is cleared either way.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    //---------------------------------------------------------------------------------
    //      Utilities
    //---------------------------------------------------------------------------------

    /**
     * Return true if the audio service is currently using this activity's
     * playlist; false otherwise.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
            && playlist != null
            &&  playlist.isSameAs(
                audioService.getPlaylist());
    }

    private boolean isNewHtml(String html) {
        // True for a non-null URL other than the last one that failed. For example, with
        // lastBadHtml set to "u1", isNewHtml("u1") is false and isNewHtml("u2") is true.
        return html != null
            && ! html.equals(lastBadHtml);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23), writing system settings needs no runtime grant.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager
            = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE returns
        // false.
        return telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // External storage must be mounted before a sound can be set.
        return Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
    }

    private static boolean isCachedFile(
        Audio487775 activity, String path) {
        // True only with a bound cache service, a non-empty path, and an existing file at the path
        // the service gives for it.
        return activity.audioCacheService != null
            && path != null
            && path.length() > 0
            && new File(activity.audioCacheService.getFilePath(path)).exists();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as click listener and context-menu
        // creator; later calls only give it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio487775));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by saveListPosition.
        restoreListPosition();
        // Auto play needs both a playlist and the service. Precedence reads as stopped OR (paused
        // AND not this list), so a paused track of this list is left alone.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! isCurrent) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared whether or not it played.
                autoPlayTrack = -1;
            } else {
                // Without a pending first-track request, nothing more happens here.
                if (! autoPlayPending) {
                    return;
                }
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! isCurrent) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Give the playlist the audio service's current track and state and hand it
     * to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Before newPlaylist is handed to the service, the service's current track and state are
        // copied into it, as long as the service's list is this playlist in its old or new form.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (! serviceList.matches(playlist)) {
                    if (! serviceList.isSameAs(newPlaylist)) {
                        // If the service is busy with a different playlist, it keeps that list and
                        // nothing is handed over.
                        return;
                    }
                    // Starts from the service list's index. If that index is -1 or no longer
                    // points at the service's current item, the item is looked up in the new list,
                    // by item first and by URI second. For example, index -1 with the item at 5 in
                    // the new list gives 5.
                    int serviceTrack = serviceList.getCurrentIndex();
                    if (serviceTrack == -1
                        || ! AudioItem.areSame(serviceList.getItem(serviceTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceTrack = newPlaylist.indexOf(serviceItem);
                            if (serviceTrack == -1) {
                                serviceTrack = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceTrack = -1;
                        }
                    }
                    // An index outside the new list, including -1, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(serviceTrack)) {
                        newPlaylist.setCurrentIndex(serviceTrack);
                    }
                }
                // The player state is copied in every case where the service has a list, so row
                // icons match the service.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service has no list, or after the alignment above; the new list
            // becomes the service's list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void expandPlaylist() {
        // Seeds the manager's current-playlist slot with a playlist holding only name, load mode,
        // modes and id. It then asks the manager to expand from the resource arrays and save to
        // the JSON file, and the result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
        Intent expandIntent = new Intent(
            "com.zalvorio.musikdj2019.Audio487775.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio487775_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio487775/playlist_10";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio487775_PlaylistManager.setCurrentPlaylist(
            builder.build());
        expandIntent.putExtra(
            "com.zalvorio.musikdj2019.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio487775_track_files);
        expandIntent.putExtra(
            "com.zalvorio.musikdj2019.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio487775_track_titles);
        expandIntent.putExtra(
            "com.zalvorio.musikdj2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio487775_track_descriptions);
        expandIntent.putExtra(
            "com.zalvorio.musikdj2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio487775_track_types);
        expandIntent.putExtra(
            "com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME",
            "Audio487775_playlist.json");
        expandIntent.putExtra(
            "com.zalvorio.musikdj2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        // The refresh indicator starts together with the request, and stopProgressUpdates ends it
        // when the expand result arrives.
        startService(expandIntent);
        // Show progress indicator
        startProgressUpdates();
    }

    private void loadPlaylist(long maxFileAge) {
        // Asks the manager to load the saved JSON if it is no older than maxFileAge milliseconds.
        // The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
        // call expandPlaylist.
        Intent loadIntent = new Intent(
            "com.zalvorio.musikdj2019.Audio487775.PlaylistManager.action.LOAD",
            null,
            this,
            Audio487775_PlaylistManager.class);
        loadIntent.putExtra(
            "com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME",
            "Audio487775_playlist.json");
        loadIntent.putExtra(
            "com.zalvorio.musikdj2019.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxFileAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
            "com.zalvorio.musikdj2019.Audio487775.PlaylistManager.action.SAVE",
            null,
            this,
            Audio487775_PlaylistManager.class);
        saveIntent.putExtra(
            "com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME",
            "Audio487775_playlist.json");
        // The list goes through the manager's static current-playlist slot, which has to be set
        // before the SAVE intent is handled.
        Audio487775_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private String describeTrack(AudioItem track) {
        // Builds "title (album, artist, extra)" with empty parts left out. For example, title
        // "Song", album "Best" and artist "Band" give "Song (Best, Band)", while artist alone
        // gives "Song (Band)".
        String title = "";

        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumName = track.album;
                String artistName = track.artist;
                String year = track.year;
                boolean haveAlbum
                        = albumName != null && albumName.length() > 0;
                boolean haveArtist = artistName != null && artistName.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    trackTitle += " (";
                    if (haveAlbum) {
                        trackTitle += albumName;
                        if (haveArtist) {
                            trackTitle += ", " + artistName;
                        }
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveArtist) {
                        trackTitle += artistName;
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // Streams also get a space and their URI, so the shared text carries the stream
                // address.
                if (track.isStream()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.uri;
                }
                title = trackTitle;
            } else if (track.uri != null
                    && track.uri.length() > 0) {
                title = track.uri;
            }
        }
        // The result is wrapped in the listening_to string for every track, including one with no
        // title and no URI.
        return getString(R.string.listening_to,
                            title);
    }

    private void startRingtoneRequest(int requestCode, int trackNumber) {

        // The request is recorded first, so the permission callbacks can resume it.
        pendingPermRequest = requestCode;
        pendingPermType = trackNumber;

        // Storage write permission is checked next. When it is missing, either a rationale dialog
        // comes before the system request or the request goes out directly, and the work continues
        // in onRequestPermissionsResult under the same request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation before requesting the permission again
                showPermissionDialog(
                    getString(
                        R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(
                            DialogInterface dialog,
                            int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The stored request code is used, so
                                    // onRequestPermissionsResult maps it to the same sound type.
                                    ActivityCompat.requestPermissions(
                                        Audio487775.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermRequest);
                                    break;
                                }
                                default: {
                                    pendingPermRequest = -1;
                                    pendingPermType = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermRequest = -1;
                            pendingPermType = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
            return;
        }

        // Permission already held: request codes 1, 2 and 3 become sound types 1, 2 and 4 at once.
        switch (requestCode) {
            case 1: {
                setAsSound(trackNumber, 1);
                break;
            }
            case 2: {
                setAsSound(trackNumber, 2);
                break;
            }
            case 3: {
                setAsSound(trackNumber, 4);
                break;
            }
            default: {
                break;
            }
        }
        // The request is done, so the pending fields are reset.
        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackNumber) {

        pendingPermRequest = requestCode;
        pendingPermType = trackNumber;

        // Shows the explanation, then opens the system write-settings screen for this package. The
        // answer returns in onActivityResult under request code 50.
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog,
                                    int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent
                                = new Intent(
                                Settings
                                    .ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                "package:com.zalvorio.musikdj2019"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default: {
                            pendingPermRequest = -1;
                            pendingPermType = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermRequest = -1;
                    pendingPermType = -1;
                }
            });
    }

    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both OK and Cancel; callers tell them apart through which, and only
        // BUTTON_POSITIVE goes ahead.
        AlertDialog dialogInstance
            = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialogInstance.show();
    }

    /**
     * Set a track as ringtone (type 1), notification sound (type 2) or
     * alarm sound (type 4).
     */
    private void setAsSound(int trackNumber, int soundType) {
        // Checks run in this order: storage mounted, playlist present, valid item, not a live
        // stream, and for ringtones a phone service. Each failure shows a toast and returns.
        if (! isStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackNumber)
            ? playlist.getItem(trackNumber)
            : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        // A ringtone (type 1) needs a phone service; notification and alarm sounds don't.
        if (! hasPhoneService() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService receives the item, the playlist folder and the sound type; its
        // outcome comes back as RINGTONE_SET or ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private String getSoundTypeName(int soundType) {
        int resId;
        // Types 1, 2 and 4 map to the ringtone, notification and alarm names. Any other value, for
        // example 3, throws IllegalArgumentException.
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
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

    private void playTrack(int trackIndex) {
        // The current index is set first, so the adapter, the list and the service agree on the
        // track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The track is read through the adapter. A null adapter, a null item or a missing service
        // skips playback without any message.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem track
            = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent
                = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
            serviceIntent.putExtra(
                "com.zalvorio.musikdj2019.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Clearing the title view makes the next updateSeekBar treat the title as unset and
            // show the service's now-playing text.
            titleView = null;
            // When not yet bound, the same play intent is used to bind; onServiceConnected then
            // refreshes the controls, so updateSeekBar is skipped here.
            if (! serviceBound) {
                bindRequested = true;
                bindService(serviceIntent,
                    serviceConnection,
                    BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode is applied to the service, the playlist, the indicator and the preferences, so
        // later rebuilds read the same value. A toast shows only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor
                = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                    repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeView
            = findViewById(
                R.id.indicator_repeat);
        if (repeatModeView != null) {
            int color;
            // OFF shows the plain icon with the inactive tint, ONE_TRACK shows the repeat-one icon
            // with the active tint, and ALL_TRACKS shows the plain icon with the active tint.
            switch (repeatMode) {
                case OFF: {
                    repeatModeView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatModeView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatModeView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                // Any other mode gets the plain icon and the inactive tint, and returns before the
                // shared tint step.
                default: {
                    repeatModeView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(
                        inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatModeView.setColorFilter(
                color,
                PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist serviceList;
        // Shuffling reorders the activity's list. The service's list is shuffled on its own only
        // when it does not match the activity's list.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        serviceList = audioService != null
               ? audioService.getPlaylist()
               : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist == null
                    || ! serviceList.matches(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored so that getShuffleMode and later rebuilt lists start from it.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor
                = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                    shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeView
            = findViewById(R.id.indicator_shuffle);
        if (shuffleModeView != null) {
            int color;
            // SHUFFLE keeps the current icon and switches to the active tint. SEQUENTIAL restores
            // the shuffle icon with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleModeView.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    shuffleModeView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleModeView.setColorFilter(
                        inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleModeView.setColorFilter(
                color,
                PorterDuff.Mode.SRC_IN);
        }
    }

    //---------------------------------------------------------------------------------
    //      Receivers
    //---------------------------------------------------------------------------------

    /*
     * Nothing is done with these broadcasts, but a receiver is registered
     * for them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.zalvorio.musikdj2019.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * This receiver listens for status messages from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded list replaces the activity's list. The modes are read before the swap and
            // reapplied, so the stored choices survive the reload.
            if ("com.zalvorio.musikdj2019.Audio487775.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Load the playlist, preserving the repeat and shuffle modes
                boolean servicePlaying = audioService != null
                    && (audioService.getPlaylist() == null
                            || audioService.getPlaylist()
                                .isSameAs(playlist));
                // servicePlaying is computed against the old list before the swap. It is true when
                // the service has no list or is on this one, and only then is the service given
                // the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio487775_PlaylistManager
                    .getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and state are copied into the new list before
                    // the view is refreshed, so the rows show the right track.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The freshly loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Controls are refreshed for the new list, and blinking resumes below if this
                    // list is paused.
                    updateSeekBar();

                    // Blink the time display if this playlist is paused
                    if (audioService != null && isPlayingPlaylist()
                        && audioService.getState()
                            == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if (
                "com.zalvorio.musikdj2019.Audio487775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                // No usable saved file, so the list is built again by expanding.
                expandPlaylist();
            } else if ("com.zalvorio.musikdj2019.Audio487775.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        .equals(action)) {
                // Load expanded playlist, preserving the repeat and shuffle modes
                boolean servicePlaying = audioService != null
                    && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));
                // Same swap as for a loaded list, but without saving again, because the expand
                // request already asked the manager to save.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio487775_PlaylistManager
                    .getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh indicator stops whether or not a list came back.
                stopProgressUpdates();
            } else if (
                "com.zalvorio.musikdj2019.Audio487775.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        .equals(action)) {
            } else if (
                "com.zalvorio.musikdj2019.Audio487775.PlaylistManager.broadcast.ERROR"
                        .equals(action)) {
                // The status name is a PlaylistStatus constant; only ERROR_EXPANDING stops the
                // indicator.
                String statusString = intent.getStringExtra(
                    "com.zalvorio.musikdj2019.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status
                        = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopProgressUpdates();
                            break;
                        }
                        default: {
                            break;
                        }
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
     * This receiver applies the broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Nothing to do if the service isn't playing this playlist
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.zalvorio.musikdj2019.broadcast.STATE_CHANGED".equals(action)) {
                // A null or unknown state name makes valueOf throw.
                String stateName = intent.getStringExtra("com.zalvorio.musikdj2019.extra.STATE");
                intent.getIntExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state
                        = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button, stops any blinking, and resets the
                    // progress to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeDisplay();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets progress and clears the title, unless the no-track
                    // placeholder is showing.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showTimeDisplay();
                        if (statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        break;
                    }
                    // Playing refreshes the whole seek bar, which also restarts the one-second
                    // progress loop.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showTimeDisplay();
                        break;
                    }
                    // Paused starts blinking the time; the next Preparing, Stopped or Playing
                    // state stops it through showTimeDisplay.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Blink the time display
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows are redrawn after each state change so they match the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalvorio.musikdj2019.broadcast.POSITION_CHANGED"
                            .equals(action)) {
                // Position broadcasts move the bar and label directly, without asking the service.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.zalvorio.musikdj2019.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.zalvorio.musikdj2019.broadcast.NOW_PLAYING_TEXT_CHANGED"
                            .equals(action)) {
                String nowPlaying = intent.getStringExtra("com.zalvorio.musikdj2019.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. Text that arrives after a stop
                // clears the title, unless the placeholder is already shown.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // If the player has stopped, clear the title
                    if (audioService != null
                        && audioService.getState()
                            == AudioService.PlaybackState.Stopped
                        && statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.zalvorio.musikdj2019.broadcast.TRACK_CHANGED"
                            .equals(action)) {
            } else if ("com.zalvorio.musikdj2019.broadcast.ERROR"
                            .equals(action)) {
                // Error messages replace the track title.
                String message = intent.getStringExtra("com.zalvorio.musikdj2019.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Keeps the cache states of the playlist's tracks in sync with the cached
     * files and with the audio service.
     */
    final class CacheSyncTask
        extends AsyncTask<Void, Void, Boolean> {
        /**
         * Owning activity. It has to be set before execute, because doInBackground reads its
         * fields straight away.
         */
        Audio487775 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Runs off the main thread and reads the activity's playlist and services directly.
            Playlist currentPlaylist = activity.playlist;
            boolean update = false;
            if (currentPlaylist != null
                    && activity.audioCacheService != null) {
                // Using cached files depends on NetworkUtils.isWifi and starting downloads on
                // isOnline.
                boolean canUseCache = NetworkUtils.isWifi();
                boolean canDownload = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    // currentItem is the service's item only while the service plays this list;
                    // otherwise it is a placeholder from AudioItem.empty().
                    boolean playBackerIsCurrent
                            = activity.playlist
                                .isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playBackerIsCurrent
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && ! isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem
                                    = item.isSameAs(currentItem);
                            // For each downloaded track, the cached flag is checked against file
                            // presence. A flagged entry whose file can't be used loses the flag,
                            // and a DOWNLOADED entry gains it when usable or falls back to NONE.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem
                                    = activity.audioCacheService.getItem(
                                        uri);
                                if (cacheItem.cached) {
                                    if (! (canUseCache
                                        && Audio487775.isCachedFile(activity, cacheItem.filename))) {
                                        // The cached file is gone
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state
                                        == CacheItem.State.DOWNLOADED) {
                                    if (canUseCache
                                        && Audio487775.isCachedFile(activity, cacheItem.filename)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.State.NONE);
                                    }
                                    update = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // A QUEUED entry starts downloading when online. A PLAYING or
                                // STREAMING entry that is no longer the service's current track
                                // becomes STOPPED.
                                if (canDownload
                                    && state == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable()
                                        && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING
                                        || state == CacheItem.State.STREAMING)
                                    && (! playBackerIsCurrent
                                        || ! isCurrentItem)) {
                                    // The track isn't being played anymore
                                    activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.State.STOPPED);
                                    update = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playBackerIsCurrent
                                && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.State.PLAYING);
                                    }
                                    update = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.State.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file-presence checks run.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && ! isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem
                                    = activity.audioCacheService.getItem(
                                            uri);
                                if (cacheItem.cached) {
                                    if (! (canUseCache
                                            && Audio487775.isCachedFile(activity, cacheItem.filename))) {
                                        // The cached file is gone
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        update = true;
                                    }
                                } else {
                                    if (cacheItem.state
                                        == CacheItem.State.DOWNLOADED) {
                                        if (canUseCache
                                                && Audio487775.isCachedFile(activity,
                                                cacheItem.filename)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri,
                                                    CacheItem.State.NONE);
                                        }
                                        update = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // update is true if any entry changed, so onPostExecute redraws the list only then.
            return update;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean update) {
            // A cancelled task doesn't touch the views, and no redraw happens without a change or
            // a RecyclerView.
            if (! isCancelled()
                && update
                && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
