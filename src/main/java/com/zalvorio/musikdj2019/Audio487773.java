/*
 * Shows a track list and a small player for one fixed set of audio tracks named in array
 * resources, and drives a bound AudioService for playback and an AudioCacheService for downloads.
 * When the resources mark the list as expandable, onCreate starts Audio487773_PlaylistManager to
 * load a saved JSON file or expand the list, and the answer comes back as a local broadcast to
 * PlaylistManagerReceiver; otherwise the playlist is built directly from the four arrays. onStart
 * binds both services and registers three receivers, and onStop undoes each step, so the flags
 * that guard them must stay paired. Menu actions become intents to the services, sound-setting
 * actions first pass write-settings and storage-permission steps, and track info is fetched by
 * background tasks behind a progress dialog.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
import android.media.AudioManager;
import android.media.RingtoneManager;

/**
 * The activity passes itself three times to TrackListAdapter in refreshList: as item-click
 * listener, as context-menu creator and as context. Row taps arrive in onItemClick and long-press
 * menus in onCreateContextMenu(ContextMenu, int). Button taps from the music_controls layout
 * arrive in onClick.
 */
public class Audio487773 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuCreator {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();
    /**
     * These values are context menu group ids, and the item id carries the track position.
     * onCreateContextMenu adds the groups as literals 1, 2, 3, 4 and 6, which must stay equal
     * to these constants.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are dispatched in onContextItemSelected like the others, and there too the
     * menu item id is read as the track position in the playlist.
     */
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY_FILE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;
    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. They live in a
     * different number space from the context menu groups, so sharing the value 2 with
     * CONTEXT_MENU_NOTIFICATION causes no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request codes 1 to 3 select the sound type in setSoundWithPermission and are also passed to
     * requestPermissions, so onRequestPermissionsResult maps them back to RingtoneManager types.
     * The context menu passes the literals 1, 2 and 3, which must match these values.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * The startActivityForResult code for the system write-settings screen; onActivityResult
     * resumes the parked sound request only for this code.
     */
    private static final int PERMISSION_SETTINGS = 50;
    /**
     * The same name goes into the LOAD, SAVE and EXPAND intents and into createLoadIntent, so
     * loading, saving and expanding all use one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio487773_playlist.json";

    /**
     * The list shown in the RecyclerView. It is null until onCreate builds it or a PLAYLIST_LOADED
     * or PLAYLIST_EXPANDED broadcast brings one, and onServiceConnected may swap in the service's
     * own instance when the two lists are the same.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected. Only onDestroy clears it; onServiceDisconnected
     * and onStop clear just the flags, so the reference can outlive the binding.
     */
    private AudioService audioService;

    private boolean serviceBound = false;
    /**
     * Set before each bindService so that onStart does not bind twice while the first connection
     * is still pending. onStop clears it only after unbinding the cache connection.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * The track-info fields are filled by fillStreamTrackInfo or the InfoCallback in
     * onPrepareDialog, saved and restored through the instance bundle, and read by
     * onPrepareDialog. A null or empty field hides that section's heading, rule and text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It must be set before showDialog(DIALOG_PROGRESS),
     * because onPrepareDialog reads it to pick and start the task. It is saved as
     * "GettingTrackInfo" so a recreated activity knows that a fetch was under way.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream's uri in differsFromLastBad: a uri equal to this value skips the
     * network task and shows the bare title.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * Records that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item has been found.
     */
    private boolean progressPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. onCreate sets it to true for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean retainedInstance;

    /**
     * -1 in either field means no request is pending. They are set before asking for a permission
     * and cleared on denial, cancellation or completion, so the track position survives the trip
     * through the settings screen or the permission dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * -1 until onCreate fills it with ThemeColors.getDefault. Its name is used in the share text
     * when no track description is available.
     */
    int colorTheme = -1;
    private int toolbarColor;
    /**
     * activeColor colours the playback controls and the active shuffle and repeat icons;
     * accentColor colours the inactive ones. applyThemeColors recomputes both.
     */
    private int activeColor = -1 ^ 0x20000000;
    private int accentColor = -1 ^ 0x20000000;

    private int lastRotation = -1;

    private LocalBroadcastManager broadcastManager;

    private boolean cacheBound;

    /**
     * Read from the "AutoPlayTrack" intent extra, with -1 meaning none. It is used once, by
     * refreshList or onServiceConnected, whichever runs with both a playlist and a service, and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;

    private boolean playlistExpandable;

    /**
     * When true and no autoPlayTrack is set, track 0 is played once both the playlist and the
     * service are ready; onCreate starts it as false.
     */
    private boolean pendingRefresh;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Items that appear in the actionbar or options menu
    private MenuItem refreshItem;

    /**
     * Replaced in every onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioCacheService audioCacheService;

    /**
     * Cleared when the cache service disconnects.
     */
    private AdHolder playlistLoader;

    /**
     * Cancelled and dropped in onStop. Its audio field must point at this activity before execute,
     * since doInBackground reads everything through it.
     */
    private Audio487773.CacheSyncTask cacheSyncTask;

    private View trackInfoView;

    /**
     * The last text passed to setTrackTitle. Comparing it with R.string.no_track decides whether a
     * new now-playing text may replace the title. It is saved as "StatusText" and restored in
     * onCreate.
     */
    private String statusText;
    /**
     * Views are looked up lazily and cached. onStop nulls seekBar and trackTitleView, so the next
     * use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast is reused so that a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed, so it posts to the main thread. The
     * track-info callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles the cache service's per-track records with the playlist and the player on a
     * background thread. It returns true when any record was written, and onPostExecute then
     * redraws the list. Files count as valid only while on Wi-Fi and present on disk.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio487773 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = audio.playlist;
            boolean changed = false;

            if (list != null && audio.audioCacheService != null) {
                // Network state is read once per run, so every item in one pass is judged against
                // the same Wi-Fi and online values.
                boolean onWifi = NetworkUtils.isWifi();
                boolean downloadAllowed = NetworkUtils.isOnline();

                if (audio.audioService != null) {
                    // True when the activity shows the list the service is playing; only then does
                    // the service's current item count as a track match.
                    boolean audioPlaying = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    AudioItem currentItem = audioPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int max = audio.playlist.size();
                    changed = false;
                    for (int index = 0; index < max && !isCancelled(); index++) {
                        AudioItem item = audio.playlist.getItem(index);
                        if (item != null) {
                            String filename = item.uri;
                            boolean trackMatch = item.isSameAs(currentItem);
                            // Only items the cache service reports as downloaded have their flags
                            // and statuses reconciled; the playback status below applies to any
                            // item that matches the playing track.
                            if (audio.audioCacheService.isDownloaded(filename)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(filename);
                                // A stored entry loses its stored flag when its file is gone or
                                // the device is off Wi-Fi.
                                if (cacheItem.cached) {
                                    if (!(onWifi && audio.isCachedFilePresent(cacheItem.filename))) {
                                        audio.audioCacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (onWifi && audio.isCachedFilePresent(cacheItem.filename)) {
                                        audio.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(filename, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State status = cacheItem.state;
                                // Queued items start downloading only while online, and only when
                                // downloadable and not a live stream. A PLAYING or STREAMING
                                // record that is not the service's current track is set back to
                                // STOPPED.
                                if (downloadAllowed && status == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.State.PLAYING
                                        || status == CacheItem.State.STREAMING)
                                        && (!audioPlaying || !trackMatch)) {
                                    audio.audioCacheService.setItemStatus(filename, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track gets STREAMING or PLAYING from the service, or
                            // PAUSED. When the service is neither playing nor paused, continue
                            // leaves the record untouched.
                            if (audioPlaying && trackMatch) {
                                CacheItem.State newStatus;
                                if (audio.audioService.isPlaying()) {
                                    newStatus = audio.audioService.isStreaming()
                                            ? CacheItem.State.STREAMING
                                            : CacheItem.State.PLAYING;
                                } else {
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.State.PAUSED;
                                }
                                audio.audioCacheService.setItemStatus(filename, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the stored flags are reconciled. The
                    // continue statements skip records that need no change, so changed is set only
                    // when something was written.
                    int max = audio.playlist.size();
                    changed = false;
                    for (int index = 0; index < max && !isCancelled(); index++) {
                        AudioItem item = audio.playlist.getItem(index);
                        if (item != null) {
                            String filename = item.uri;
                            if (audio.audioCacheService.isDownloaded(filename)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(filename);
                                if (cacheItem.cached) {
                                    if (onWifi && audio.isCachedFilePresent(cacheItem.filename)) {
                                        continue;
                                    }
                                    audio.audioCacheService.setItemFlag(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && audio.isCachedFilePresent(cacheItem.filename)) {
                                        audio.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(filename, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService cacheService = audio.audioCacheService;
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task or a pass with no change leaves the list alone; recyclerView may be
            // null if the task outlives the views.
            if (!isCancelled()
                    && changed
                    && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Reacts to the binding started in onStart or playTrackAt. It refreshes the player views,
     * reconciles the playlist with the service, and then runs any waiting autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance is taken from the binder's serviceReference. Other code tests
            // audioService for null rather than serviceBound.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            // Reopening the screen during a pause restarts the blink, since no STATE_CHANGED
            // broadcast will come to start it.
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list equal to this one, its instance is adopted
                // so that its current index and state carry over. If it holds a different list,
                // that list is left alone. If it holds none, or an empty one, it receives this
                // one. Example: the service plays this list at track 4; the adopted instance still
                // points at 4, and the adapter shows it.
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
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // This runs even when the service holds another list, because playTrackAt hands
                // the service this playlist before starting playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }

    };

    /**
     * Only the flags and playlistLoader are cleared on disconnect; audioCacheService keeps its
     * last value, and callers test that reference for null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // The service is pointed at "audio_cache.dat" and then merges the records from this
            // activity's own "Audio487773_cache.dat", in that order.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio487773_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            playlistLoader = null;
        }

    };

    // Blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the time text between visible and invisible; stopBlinking leaves it
            // visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Re-posts itself every 1000 ms while the service reports playing, so the chain ends by itself
     * after a pause or stop. A position of -1 means none is known and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio487773.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        playTrackAt(i);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Each broadcast is dropped unless the service is playing this activity's playlist, so
     * playback from another screen never changes this player. STATE extras must name an
     * AudioService.PlaybackState constant; a missing or unknown name makes valueOf throw.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.zalvorio.musikdj2019.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zalvorio.musikdj2019.extra.STATE");
                intent.getIntExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped: {
                        // The seek bar is looked up again if onStop has cleared it. The title is
                        // blanked unless it already shows the no_track text, which stays.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Preparing shows the pause button at once, so the user can stop a slow start,
                    // and resets the position display to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows, since each row shows its own play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalvorio.musikdj2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    return;
                }
                int position = intent.getIntExtra("com.zalvorio.musikdj2019.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else if ("com.zalvorio.musikdj2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.zalvorio.musikdj2019.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text is blanked while the
                // service is stopped and the title is not no_track. Example: stopped with the
                // title "Song A", a new text "Song B" arrives and the title becomes "".
                if (title != null && title.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.zalvorio.musikdj2019.broadcast.ERROR".equals(action)) {
                // A null message is ignored and the title is kept.
                String message = intent.getStringExtra("com.zalvorio.musikdj2019.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Receives the playlist manager's answers. On LOADED or EXPANDED the new list replaces the old
     * one, keeps the user's repeat and shuffle modes, is reconciled with the service and redrawn.
     * NOT_LOADED starts an expansion from the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvorio.musikdj2019.Audio487773.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tests the old list: true
                // when the service has no list or holds the old one, which then gets the new list
                // as well.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the replacement so that their fallbacks still see the
                // old playlist.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist source = Audio487773_PlaylistManager.getCurrentPlaylist();
                if (source != null) {
                    playlist = source;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // Loaded lists are written back at once; expanded lists are not saved here
                    // because the EXPAND intent asks the manager to save after expanding.
                    savePlaylistFile();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.zalvorio.musikdj2019.Audio487773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resources; the
                // answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.zalvorio.musikdj2019.Audio487773.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist expanded = Audio487773_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.zalvorio.musikdj2019.Audio487773.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a reaction. A status name that is not a PlaylistStatus
                // constant makes valueOf throw.
                String statusName = intent.getStringExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * One listener serves both buttons; the which argument tells them apart (BUTTON_POSITIVE is
     * -1, BUTTON_NEGATIVE is -2). A back-press dismissal goes to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener yesNoListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and then
     * re-texted.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Publishes a playlist holding only name, modes and id through setCurrentPlaylist, then starts
     * the EXPAND service with the four array resource ids and the save file name. The name and id
     * match those set in onCreate's non-expandable path, so both ways of building yield the same
     * identity.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.zalvorio.musikdj2019.Audio487773.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio487773_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Set all the required playlist attributes
        builder.name = "Audio487773/playlist_9";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.id = getClass().getName();
        Audio487773_PlaylistManager.setCurrentPlaylist(builder.build());
        // Pass the resource id of the <array> that contains the file names in the audio folder
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio487773_track_files);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio487773_track_titles);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio487773_track_descriptions);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio487773_track_types);

        // Pass the filename where this playlist will be saved after it is expanded.
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Also, tell PlaylistManager to save the playlist right away after it is expanded
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation(); // Start progress animation
    }

    /**
     * Hands newPlaylist to the service while keeping its place in the playing track. Callers have
     * already stored it in the playlist field, so the matches test compares the service list with
     * newPlaylist itself. When the service list neither matches nor is the same list, the service
     * keeps its own list.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches((Object) playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only while its item equals the service's
                    // current item. Otherwise the current item is searched in newPlaylist by item
                    // and then by uri. Example: the playing track moved from 3 to 5 after
                    // expansion; indexOf finds 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, or one past the end of the new list, leaves newPlaylist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state, so its rows show the right state before
                // any broadcast arrives.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, then scrolls back
     * to the saved position. A waiting autoplay runs only when the service is stopped, or paused
     * on another list, so a session on this list is never interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio487773));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null
                && audioService != null) {
            // autoPlayTrack is reset even when nothing plays, so it is used at most once.
            // pendingRefresh is cleared once both playlist and service exist.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingRefresh) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            pendingRefresh = false;
        }
    }

    private SharedPreferences getPrefs() {
        // These preferences hold REPEAT_MODE and PLAYLIST_MODE and are
        // separate from the getPreferences file used for the list position.
        return getSharedPreferences("com.zalvorio.musikdj2019.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * -1 means the colour comes from the text colour of the toolbar theme; if that theme attribute
     * does not resolve, activeColor keeps its earlier value. The accent is the theme's secondary
     * colour relative to activeColor, or activeColor itself without a theme. onCreate calls this
     * with -1 and onToolbarSwatchReady with the palette colour.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
                activeColor = newColor;
            }
        } else {
            activeColor = newColor;
        }
        accentColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), activeColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the accent colour; updateShuffleIcon and updateRepeatIcon
        // recolour them by mode afterwards.
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * The item id is the track position and the group id the action. An id of -1 and any unknown
     * group go to super; every handled group returns true, even when a guard makes it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // pendingItem must be set before showDialog, because onPrepareDialog reads it to start
            // the fetch.
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist == null) break;
                AudioItem item = playlist.getItem(id);
                if (item == null) break;
                pendingItem = item;
                showDialog(DIALOG_PROGRESS);
                break;
            }
            // The three sound actions check write-settings access first (from API 23), then
            // storage permission in setSoundWithPermission. Either step can leave the request
            // parked until its answer returns.
            case CONTEXT_MENU_RINGTONE: {
                if (!showRingtoneMenu) break;
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(1, id);
                    break;
                }
                setSoundWithPermission(1, id);
                break;
            }
            case CONTEXT_MENU_NOTIFICATION: {
                if (!showNotificationMenu) break;
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(2, id);
                    break;
                }
                setSoundWithPermission(2, id);
                break;
            }
            case CONTEXT_MENU_ALARM: {
                if (!showAlarmMenu) break;
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(3, id);
                    break;
                }
                setSoundWithPermission(3, id);
                break;
            }
            // buildTrackDescription wraps even an empty description in listening_to, so the
            // theme-name fallback applies only when that formatted text is itself empty.
            case CONTEXT_MENU_SHARE: {
                if (!showShareMenu) break;
                Intent intent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        String msg = buildTrackDescription(item);
                        if (msg.length() == 0) {
                            msg = getString(R.string.listening_to, ThemeColors.getName(this, colorTheme));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", msg);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent == null) break;
                startActivity(intent);
                break;
            }
            // Live streams and items that cannot be downloaded are skipped. A PLAY intent for this
            // track is wrapped in a PendingIntent that the cache service fires after the download.
            // A second PendingIntent carries the intent that reloads the playlist file. Each gets
            // its own IdGenerator request code so the system does not merge them.
            case CONTEXT_MENU_CACHE_AND_PLAY: {
                if (playlist == null) break;
                AudioItem item = playlist.getItem(id);
                if (item == null
                        || !item.isDownloadable()
                        || item.type.isLiveStream()) break;
                int requestCode = IdGenerator.next();
                Playlist playlist = this.playlist;
                String title = item.title;
                Intent intent = new Intent("com.zalvorio.musikdj2019.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX", id);
                intent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    intent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_ID", playlist.id);
                }
                intent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_MANAGER_PREFIX", Audio487773_PlaylistManager.getActionPrefix());
                if (title != null
                        && !title.isEmpty()) {
                    intent.putExtra("com.zalvorio.musikdj2019.extra.TITLE", title);
                }
                Intent loadIntent = Audio487773_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                intent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
                if (service == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // With a bound cache service the call is direct; otherwise a DOWNLOAD intent with
                // the same uri and autoplay PendingIntent starts the service.
                if (audioCacheService != null) {
                    audioCacheService.download(item.uri, false, true, service);
                } else {
                    Intent downloadIntent = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY_INTENT", service);
                    startService(downloadIntent);
                }
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_CACHE: {
                if (playlist == null) break;
                AudioItem item = playlist.getItem(id);
                if (item == null
                        || !item.isDownloadable()
                        || item.type.isLiveStream()) break;
                if (audioCacheService != null) {
                    audioCacheService.startDownload(item.uri);
                } else {
                    Intent intent = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", item.uri);
                    intent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            // Cancelling needs the bound cache service; unlike caching and deleting, there is no
            // intent fallback.
            case CONTEXT_MENU_CACHE_CANCEL: {
                if (playlist == null
                        || audioCacheService == null) break;
                AudioItem item = playlist.getItem(id);
                if (item == null) break;
                audioCacheService.cancelDownload(item.uri);
                break;
            }
            case CONTEXT_MENU_PLAY_STREAM:
            case CONTEXT_MENU_PLAY_FILE: {
                playTrackAt(id);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the current track of the list the service is
            // playing; other rows are ignored.
            case CONTEXT_MENU_PAUSE: {
                if (audioService == null
                        || playlist == null
                        || !(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) break;
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            }
            case CONTEXT_MENU_STOP: {
                if (audioService == null
                        || playlist == null
                        || !(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) break;
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            }
            // For the playing track this seeks to 0 and zeroes the cached size; for any other
            // track only the size is zeroed, and only with a cache service. The rows are redrawn
            // only when something changed.
            case CONTEXT_MENU_RESTART: {
                if (audioService == null
                        || playlist == null) break;
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(id), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getUri(id), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case CONTEXT_MENU_CACHE_DELETE: {
                if (playlist == null) break;
                AudioItem item = playlist.getItem(id);
                if (item == null) break;
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(item.uri);
                } else {
                    Intent intent = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", item.uri);
                    startService(intent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * For an invalid position the menu stays empty. Track info needs a readable item, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null
                && this.playlist.isValidIndex(i)) {
            AudioItem audioItem = this.playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneMenu && this.hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Parks the sound request, then offers the system MANAGE_WRITE_SETTINGS screen for this
     * package. The answer returns in onActivityResult under PERMISSION_SETTINGS. The negative
     * button (-2), any other button, and a dismissal all clear the parked pair.
     */
    private void requestWriteSettingsPermission(int permissionCode, int i) {
        pendingRequestCode = permissionCode;
        pendingTrackIndex = i;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int n) {
                switch (n) {
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                    case -2: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, PERMISSION_SETTINGS);
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks the storage permission. If it is granted, the sound is set at once and the parked
     * pair cleared. Otherwise the pair stays parked for onRequestPermissionsResult, after an
     * explanation dialog when the system asks for a rationale.
     */
    private void setSoundWithPermission(int requestCode, int i) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = i;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int n) {
                                switch (n) {
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The parked code, not the parameter, becomes the request
                                        // code; both hold the same value here, since the dialog
                                        // was opened from this call.
                                        ActivityCompat.requestPermissions(Audio487773.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        }

        // The codes 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types;
        // any other code sets nothing.
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                setAsSound(i, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case PERMISSION_NOTIFICATION: {
                setAsSound(i, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PERMISSION_ALARM: {
                setAsSound(i, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 while
     * track info is showing or pending, and 86400000L otherwise; onRestart always passes
     * 86400000L.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.zalvorio.musikdj2019.Audio487773.PlaylistManager.action.LOAD", null, this,
                Audio487773_PlaylistManager.class);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream. The stream's song title goes two line
     * separators below the item title; for example, "Radio" and "Song" give "Radio\n\nSong". A
     * status block follows with one line each for online state, listeners, peak, max and bitrate.
     * A null status, or the DownloadResult.empty() instance itself, gives the bare title and no
     * status block.
     */
    private void fillStreamTrackInfo(AudioItem item, DownloadResult status) {
        String shoutcast;
        if (status != null && status != DownloadResult.empty()) {
            String property = System.getProperty("line.separator");
            trackInfoTitle = status.getStreamTitle().length() > 0
                    ? item.title + property + property + status.getStreamTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(status.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            status.currentListeners, status.uniqueListeners)).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            status.peakListeners)).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            status.maxListeners)).append(property)
                    .append(getString(R.string.metadata_bitrate,
                            status.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked so values left from a previous file track do not
        // appear for a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from background-task callbacks. The task references are cleared at once, and the
     * dialog work is posted to the main thread, where the progress dialog is removed before the
     * info dialog opens.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult status) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillStreamTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * A null or empty name gives false without asking the service; otherwise the service maps the
     * name to a full path whose file must exist.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * A null url gives false, so a stream without a uri never starts the network task.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Before API 23 there is no separate write-settings grant, so access counts as given.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.provider.Settings.System.canWrite(this) : true;
    }

    /**
     * On return from the settings screen, a granted write access resumes the parked request with
     * its saved position, and a refusal clears it. super is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == PERMISSION_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Without a refresh item yet, the request is parked in progressPending, and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        progressPending = false;
    }

    /**
     * Uses the TELEPHONY_SERVICE name "phone". A missing manager counts as having telephony; only
     * PHONE_TYPE_NONE (0) counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null) {
            return true;
        }
        if (telephonyManager.getPhoneType() == 0) {
            return false;
        }
        return true;
    }

    /**
     * ringtoneType is a RingtoneManager type. Needs mounted external storage, a playlist, a valid
     * position and an item that is not a live stream. A ringtone is also refused without a phone
     * radio. Each failure shows a toast instead of throwing; the write itself is left to
     * SetRingtoneService.
     */
    private void setAsSound(int position, int ringtoneType) {
        AudioItem item;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range position gives a null item and the "could not get selected item"
                // toast.
                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // ringtoneType 1 is RingtoneManager.TYPE_RINGTONE; notification and alarm
                        // sounds are still allowed on devices without a phone radio.
                        if (!hasTelephony()
                                && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * The intent carries only the file name, so the playlist to save is published through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.zalvorio.musikdj2019.Audio487773.PlaylistManager.action.SAVE", null, this,
                Audio487773_PlaylistManager.class);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio487773_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Takes RingtoneManager types: 1 gives the ringtone label and 2 the notification label, and 4
     * (TYPE_ALARM) falls out of the switch to the alarm label. Any other value throws; for example
     * 7 gives "Invalid type: 7".
     */
    private String getSoundTypeName(int i) {
        int res;
        switch (i) {
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(i)));
            }
            case 1: {
                res = R.string.ringtone;
                return getString(res);
            }
            case 2: {
                res = R.string.notification_sound;
                return getString(res);
            }
            case 4:
        }
        res = R.string.alarm_sound;
        return getString(res);
    }

    /**
     * Moves the playlist's current index first, then reads the item from the adapter. With no
     * adapter or no item it returns with the index already moved. recyclerView must exist, which
     * onCreate ensures. Nothing plays while audioService is null.
     */
    private void playTrackAt(int n) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(n);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        Object object;
        if (adapter == null) {
            object = item;
        } else {
            object = (AudioItem) adapter.getItem(n);
        }
        if (object == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // The service gets this list before the PLAY intent, so the TRACK_INDEX extra is read
            // against it. The same intent binds the service when no binding is live.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX", n);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the title view is missing, so the text is saved with the
        // instance state and compared later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio487773_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    private void setCurrentTimeText(String title) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    private void setTotalTimeText(String title) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }

    /**
     * Uses the track position parked in pendingTrackIndex. Denied or empty results do nothing. The
     * pending pair is cleared in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Each sound code reads the position parked in pendingTrackIndex, because the permission
        // callback carries no track.
        switch (requestCode) {

            case PERMISSION_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The list position comes from this activity's own getPreferences file under "listIndex", with
     * 0 when nothing is stored.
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
     * Stores the first fully visible row, with -1 (no such row) stored as 0, together with the
     * player state and current track. commit writes before returning, so the values are on disk
     * when onPause ends.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * True only when a service is known, a playlist exists and the service holds that same list;
     * most UI updates depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Re-finds the seek bar on every call. When the service is not playing this list, every view
     * is reset to the no_track state and the method returns before the seek listener is set.
     */
    private void refreshPlayerUi() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null
                    || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // The bar's maximum is the track duration, so progress and seek values are in the
            // service's position units. The title is replaced only when none is shown yet or it
            // shows no_track. The progress loop starts only while playing.
            if (audioService.hasTrack()) {
                int totalMs;
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getCurrentPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                if ((totalMs = audioService.getDuration()) != -1) {
                    setTotalTimeText(TimeFormatter.format(totalMs));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only drags by the user seek, and only while the service plays this list; the time
            // text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser) {
                        return;
                    }
                    if (audioService == null) {
                        return;
                    }
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Passing true still shows the play button when the service holds another list. Exactly
        // one of the two buttons is visible after each call.
        boolean playerPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerPlaying) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);

            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerPlaying) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Does nothing before the time view has been found; otherwise the blink stops and the time
     * text is left visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        // SHUFFLE only recolours the icon and keeps its drawable; SEQUENTIAL and any other mode
        // reset the drawable and use the accent colour.
        switch (shuffleMode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the mode on the local list and on the service's list. The local list is reshuffled on
     * SHUFFLE; the service's list is reshuffled only when it does not match the local one, or
     * there is none. The mode is then saved under PLAYLIST_MODE, which getSavedShuffleMode reads
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist playlistFromService;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            playlistFromService = audioService.getPlaylist();
        } else {
            playlistFromService = null;
        }
        if (playlistFromService != null) {
            playlistFromService.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !playlistFromService.matches(playlist) : true)) {
                playlistFromService.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        {
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("PLAYLIST_MODE", shuffleMode.name());
                    editor.commit();
                }
            }
        }
        boolean toast = message != null && message.length() > 0;
        if (toast) {
            showToast(message);
        }
    }

    /**
     * getSavedRepeatMode falls back to OFF when nothing is stored, so the playlist and service
     * values are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * ONE_TRACK gets the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the active colour,
     * while OFF and any other mode use the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon and saves it under
     * REPEAT_MODE. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        {
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE", repeatMode.name());
                    editor.commit();
                }
            }
        }
        boolean toast = message != null && message.length() > 0;
        if (toast) {
            showToast(message);
        }
    }

    /**
     * Adds artist, album and year in brackets. Examples: "Song" with artist "A" and year "1999"
     * gives "Song (A, 1999)", and album "B" alone gives "Song (B)". Streams get a space and their
     * uri appended. Without a title the uri alone is used. The result is always wrapped in
     * listening_to, even when empty.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                description = audioItem.isStream()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.uri
                        : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, description);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play starts the playlist's current index, or 0 without a playlist, and only while a service
     * is known. Previous and next go to the service when it plays this list; otherwise they only
     * move the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF. Each step shows its confirmation toast.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                switch (getEffectiveRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Order matters: recyclerView and layoutManager must exist before the non-expandable path
     * calls refreshList, and before any playTrackAt. Restored flags must be in place before the
     * manager's busy check decides between loading and rebuilding.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio487773_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its layout file.
            // onToolbarSwatchReady looks it up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            // A null result hides the stub, and the control lookups below then find nothing and
            // skip their listeners.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (colorTheme == -1) {
            colorTheme = ThemeColors.getDefault(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // Either flag, or a restored pendingItem, means track info was showing or being
            // fetched; the playlist is then loaded with a maximum age of 0 instead of 86400000L.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // pendingRefresh starts false on every creation, so only a waiting autoPlayTrack can start
        // playback after the list is ready.
        pendingRefresh = false;
        // When the manager is idle, an expandable list is loaded from its saved file and arrives
        // later by broadcast, while any other list is built at once from the four arrays. While it
        // is busy, only a fresh start recomputes the expandable flag, and a running expansion
        // brings back the refresh animation.
        if (!Audio487773_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio487773_track_types,
                    R.array.Audio487773_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio487773/playlist_9";
                Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio487773_track_files,
                        R.array.Audio487773_track_titles,
                        R.array.Audio487773_track_descriptions,
                        R.array.Audio487773_track_types);
                loaded.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loaded.shuffleMode = getEffectiveShuffleMode();
                loaded.repeatMode = getEffectiveRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio487773_track_types,
                        R.array.Audio487773_track_files);
            }
            if (Audio487773_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name; the rotation is read once at creation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // Theme colours come first; onToolbarSwatchReady may recolour everything later with the
        // palette colour.
        applyThemeColors(-1);
    }

    /**
     * The info view is inflated for each new dialog and kept in trackInfoView, where
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll. Cancelling the progress
     * dialog cancels the task and removes the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The refresh item is kept only when needRefreshAction is set, and progressPending replays a
     * refresh animation asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the item and service references before the activity
     * goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position before expanding, since the new list resets the adapter. The
     * repeat items count as handled only with a playlist. The two shuffle items act but report
     * false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The share text comes first from the service's now-playing text, plus the uri for
            // streams; without a service track it comes from the playlist's current item, and as a
            // last resort from the theme name.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildTrackDescription(playlist.getCurrentItem());
                }
                String text = msg.length() == 0
                        ? getString(R.string.listening_to, ThemeColors.getName(this, colorTheme)) : msg;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * For the info dialog, each of the five sections is shown only when its field is non-empty.
     * For the progress dialog, pendingItem picks the fetch: a stream status task, an asset tag
     * reader, or a file tag reader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                        // The scroll is posted so it runs after the text has been laid out. The
                        // return is harmless because description is the last section.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml, or has none, skips the network task
                    // and shows the title with no status block.
                    if (differsFromLastBad(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onDownloaded(DownloadResult status) {
                                showTrackInfo(item, status);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.pendingItem = item;
                InfoCallback listener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null result becomes an empty TrackInfo; a missing or empty title falls
                        // back to the item's title, while artist, album and year stay as returned.
                        TrackInfo tags = info != null ? info : new TrackInfo();
                        String title = tags.title, artist = tags.artist, album = tags.album, year = tags.year;
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_PROGRESS);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Asset paths are "folder/uri" when the playlist has a non-empty folder;
                        // for example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask remoteTask = new FileInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch; the removal is posted, so it runs
            // after this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Ticks the submenu items that match the effective shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable list, an EXPANDED status starts a new expansion and a SAVED status reloads
     * the file with a maximum age of 86400000L; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio487773_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
     * is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Both services are bound once per start, guarded by bindRequested. Each receiver is
     * registered only when its field is null, matching the unregister and null steps in onStop.
     * refreshPlayerUi runs last, with whatever audioService is already known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind before onServiceConnected arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.zalvorio.musikdj2019.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvorio.musikdj2019.broadcast.STATE_CHANGED");
            filter.addAction("com.zalvorio.musikdj2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalvorio.musikdj2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalvorio.musikdj2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalvorio.musikdj2019.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalvorio.musikdj2019.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvorio.musikdj2019.Audio487773.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalvorio.musikdj2019.Audio487773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalvorio.musikdj2019.Audio487773.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalvorio.musikdj2019.Audio487773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalvorio.musikdj2019.Audio487773.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is saving or expanding. The audio connection is
     * unbound when bound or pending, and the cache connection under the same test, before
     * bindRequested is cleared. The receivers are removed and the cached views dropped, so the
     * next onStart starts from a clean state.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio487773_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
        }
        if (cacheBound || bindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A toolbar swatch of -1 leaves the controls' background alone. mainSwatch goes to
     * applyThemeColors, where -1 means colours are taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int mainSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(mainSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must provide the views found by id here, such as recycler, music_controls and
        // contentAdLayout.
        setContentView(R.layout.audio_main);
    }

}
