/*
 * Shows one playlist as a track list with a player bar, plays it through a bound AudioService, and
 * tracks downloaded copies through a bound AudioCacheService. The playlist is either built from
 * string-array resources in onCreate or loaded and expanded by Audio487777_PlaylistManager. The
 * manager hands its result over through the static getLastPlaylist/setLastPlaylist pair and
 * announces it with a local broadcast, which PlaylistManagerReceiver turns into a new playlist, a
 * service sync and an adapter refresh. User actions become Intents started on the services, and
 * AudioServiceReceiver turns the service's state broadcasts back into buttons, seek bar, time and
 * title. onStart binds the services and registers the receivers, and onStop undoes both. Repeat
 * and shuffle modes are kept in shared preferences so every screen and restart sees the same
 * choice.
 */
package com.zalvorio.musikdj2019;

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
 * Implements View.OnClickListener for the player bar buttons, and the adapter's click and
 * context-menu callbacks for the track rows. All three feed into the same playTrack and
 * service-intent paths below.
 */
public class Audio487777 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuCreator {
    /**
     * -1 marks "not chosen yet"; onCreate replaces it with ThemeColors.getDefault, and the share
     * paths pass it to ThemeColors.getName to get the fallback name.
     */
    int themeColor = -1;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private int toolbarColor;

    /**
     * The name given to every playlist this screen builds, both from resources in onCreate and as
     * the seed in expandPlaylist.
     */
    private final static String PLAYLIST_URI = "Audio487777/playlist_11";
    /**
     * The four resource arrays are read together by Playlist.PlaylistBuilder.fromResources and
     * passed as ids in the expand intent, so their entries are expected to line up by index.
     */
    private final static int PLAYLIST_FILES_RES_ID = R.array.Audio487777_track_files;
    private final static int PLAYLIST_DESCRIPTIONS_RES_ID = R.array.Audio487777_track_descriptions;
    private final static int PLAYLIST_TRACK_TYPES_RES_ID = R.array.Audio487777_track_types;
    private final static int PLAYLIST_TITLES_RES_ID = R.array.Audio487777_track_titles;
    /**
     * File the playlist manager saves to and loads from; used by load, expand, save and the
     * pending load intent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio487777_playlist.json";

    /**
     * When the cache service connects, it switches to CACHE_FILENAME first and then merges
     * CACHE_BACKUP_FILENAME into it, in that order.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_BACKUP_FILENAME = "Audio487777_cache.dat";

    private final static int SHARE_ACTION_MENU_RES_ID = R.id.share;

    /**
     * Group ids for context menu items. The first three also serve as pendingPermissionType values
     * and as the request code passed to requestPermissions, so onRequestPermissionsResult can
     * switch on them.
     */
    private static final int CATEGORY_RINGTONE = 1;
    private static final int CATEGORY_NOTIFICATION = 2;
    private static final int CATEGORY_ALARM = 3;
    private static final int CATEGORY_SHARE = 4;
    private static final int CATEGORY_TRACK_INFO = 6;
    private static final int CATEGORY_DOWNLOAD_AND_PLAY = 11;
    private static final int CATEGORY_DOWNLOAD = 12;
    private static final int CATEGORY_CANCEL_DOWNLOAD = 13;
    private static final int CATEGORY_PLAY_NOW = 14;
    private static final int CATEGORY_PLAY_LATER = 15;
    private static final int CATEGORY_PAUSE = 16;
    private static final int CATEGORY_STOP = 17;
    private static final int CATEGORY_NEW = 18;
    private static final int CATEGORY_DELETE_CACHED_FILE = 19;

    // Ringtone types passed to SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    /**
     * TYPE_ALARM is 4 while CATEGORY_ALARM is 3, so a category can't be passed where a type is
     * expected; setRingtoneWithPermission and onRequestPermissionsResult map one to the other case
     * by case.
     */
    private static final int TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * 86,400,000 ms, which is 24 hours: the age limit handed to the playlist manager when loading
     * the saved playlist file.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Bundle key under which lastErrorHtml survives recreation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Returned as the analytics activity type, and lower-cased by sendAudioEvent to "audio_event".
     */
    private static final String AUDIO_EVENT = "Audio";
    /**
     * Intent extra holding a track index to start as soon as the playlist and service are both
     * ready; read into autoPlayIndex.
     */
    private static final String AUTO_PLAY_EXTRA = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

    /**
     * Bundle keys for the track info dialog's fields, written in onSaveInstanceState and read back
     * in onCreate so an open dialog can be refilled after rotation.
     */
    private static final String TRACK_INFO_EXTRA = "TrackInfoTitle";
    private static final String ALBUM_INFO_EXTRA = "TrackInfoAlbum";
    private static final String ARTIST_INFO_EXTRA = "TrackInfoArtist";
    private static final String YEAR_INFO_EXTRA = "TrackInfoYear";
    private static final String SHOUTCAST_INFO_EXTRA = "TrackInfoShoutcast";
    private static final String DESCRIPTION_INFO_EXTRA = "TrackInfoDescription";

    private static final String STATUS_TEXT_EXTRA = "StatusText";

    private static final String SCROLL_Y_EXTRA = "TrackInfoScrollY";

    /**
     * Dialog ids for showDialog: 2 is the finished track info dialog, 3 is the spinner shown while
     * that info is fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static final String GETTING_TRACK_ITEM = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Saved-state key for refreshInProgress, so a refresh that was running when the activity was
     * recreated shows its progress again once the menu exists.
     */
    private static final String START_PROGRESS_ON_RESUME = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_CAN_EXPAND = "PlaylistIsExpandable";

    private static boolean firstRun = true;

    /**
     * -1 means nothing pending. pendingPermissionType holds a CATEGORY_ code and
     * pendingPermissionItem a playlist index, kept across the permission dialog, the system prompt
     * and the settings screen until the action runs or is refused.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Both are null until their ServiceConnection reports in; every use checks for null first,
     * since user input can arrive before binding completes.
     */
    private AudioService service;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Placeholder colours until applyThemeColors runs in onCreate; accent tints the main controls
     * and secondary tints the shuffle and repeat indicators when they are off.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    private boolean cacheBound;

    /**
     * bindRequested blocks a second bindService in onStart before the first connection callback
     * arrives; onStop clears both flags so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide which context menu entries onCreateContextMenu adds and which branches of
     * onContextItemSelected run; showShareAction controls the share icon in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * The last text sent to the title view through setTrackTitle. It is kept even when the view is
     * missing and is saved in the bundle. Several receivers compare it with the no_track string to
     * decide whether to overwrite the title.
     */
    private String statusText;

    /**
     * The list this screen shows. When the service already holds the same playlist, this field is
     * switched to the service's instance so both share one current index and player state.
     */
    private Playlist playlist;
    private AdHolder cacheSession;

    private CacheSyncTask cacheTask;
    private View trackInfoView;

    /**
     * Filled by showTrackInfo, read by onPrepareDialog to fill the dialog, and saved and restored
     * through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null while the track info spinner is up. onCreate treats a restored non-null value as a
     * fetch that must be restarted.
     */
    AudioItem gettingTrackItem;
    /**
     * The running fetch task. The spinner's cancel listener and onDestroy cancel it, and
     * showTrackInfo drops the reference when the fetch finishes.
     */
    TrackInfoTask trackInfoTask;

    /**
     * isNewStatus treats a uri equal to this value as already seen, which decides whether a live
     * stream's info is fetched again.
     */
    volatile String lastErrorHtml;

    /**
     * True when Playlist.isExpandable finds resource entries that the playlist manager must
     * expand. It decides between building the list in place and loading or expanding it through
     * the manager, and whether onStop saves.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;
    /**
     * Rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu isn't built or has no refresh entry.
     * refreshInProgress remembers a pending progress display, and needRefreshAction keeps the
     * refresh item in the menu.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;

    boolean showingTrackInfo;

    /**
     * Views looked up lazily by their setters. onStop nulls seekBar and trackTitleView so the next
     * use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no pending autoplay. The value is consumed once, either in the player connection
     * callback or in refreshPlaylistView, whichever sees both a playlist and a service first.
     */
    private int autoPlayIndex = -1;

    /**
     * Player service binding: on connect it reconciles this screen's playlist with the one the
     * service already holds, then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder's serviceReference, which can yield null,
            // so the code below checks the field before using it.
            service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlayerControls();

            // If the service is paused on this playlist, the elapsed-time label starts blinking so
            // the pause is visible right after binding.
            if (service != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (service.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // Three cases. If the service has no playlist or an empty one, it takes ours. If it
            // holds the same playlist, we adopt its instance so the list shows its current track
            // and state. Otherwise the service keeps playing the other list untouched.
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    service.setPlaylist(playlist);
                    service.retryCount = 0;
                    service.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    service.retryCount = 0;
                    service.setAutoPlay(false);

                    // The adapter is pointed at the adopted instance too, otherwise the rows would
                    // keep drawing the current index of the old copy.
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending autoPlayIndex wins over needsRefresh. With autoPlayIndex 2, track 2
                // starts and both markers are cleared so a later reconnect doesn't start it again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    needsRefresh = false;
                } else if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // The indicators are refreshed here because getShuffleMode and getRepeatMode can fall
            // back to the service once it is bound.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Cache service binding. Downloads and cache status lookups use the direct service reference
     * only while this connection holds it, and fall back to startService intents otherwise.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // switchFile comes before loadAndMerge so the backup file is merged into the
            // activity's chosen cache file rather than into whatever file was active before.
            cacheService.switchFile(CACHE_FILENAME);
            cacheService.loadAndMerge(CACHE_BACKUP_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the player's five broadcast actions. It turns service events into
     * updates of the buttons, seek bar, time labels and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Events are ignored while the service plays a different playlist, so another screen's
            // playback never moves this screen's player bar.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.zalvorio.musikdj2019.broadcast.STATE_CHANGED".equals(action)) {
                String statusValue = intent.getStringExtra("com.zalvorio.musikdj2019.extra.STATE");
                intent.getIntExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; valueOf throws on a null or unknown name, so
                // the service must always send one of AudioService.PlaybackState's names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusValue);
                switch (state) {
                    // Preparing: the pause button shows at once and the seek bar and time are
                    // reset to the start of the new track.
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: the bar is reset and the title is blanked, unless it already reads
                    // no_track, in which case it is left as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: updatePlayerControls sets the seek bar maximum and restarts the
                    // once-a-second progress updates.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so the per-row play or pause markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.zalvorio.musikdj2019.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time label only when the seek bar has
                // been found; a null seekBar drops the update.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.zalvorio.musikdj2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.zalvorio.musikdj2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.zalvorio.musikdj2019.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text is blanked when the service is
                // stopped and the title isn't already no_track, which matches the Stopped handling
                // above.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (service != null) {
                        if (service.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                message = "";
                            }
                        }
                    }
                }

                setTrackTitle(message);

            } else if (!"com.zalvorio.musikdj2019.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalvorio.musikdj2019.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalvorio.musikdj2019.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalvorio.musikdj2019.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load starts an expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvorio.musikdj2019.Audio487777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same one as the old field, meaning it should move over to the new
                // list.
                boolean servicePlaying = (service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist)));
                // The modes are read before the swap so the user's repeat and shuffle choices
                // carry over to the new playlist instead of whatever the manager stored.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio487777_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after the field is set to the new list, since it
                    // compares the service's list with the playlist field.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded playlist is written back through the manager, together
                    // with the modes just applied.
                    savePlaylist();

                    if (servicePlaying) {
                        service.setPlaylist(playlist);
                        service.retryCount = 0;
                    }

                    updatePlayerControls();

                    if (service != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (service.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }

            } else if ("com.zalvorio.musikdj2019.Audio487777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is rebuilt from resources by
                // expansion.
                expandPlaylist();

            } else if ("com.zalvorio.musikdj2019.Audio487777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaying = (service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio487777_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (servicePlaying) {
                        service.setPlaylist(playlist);
                        service.retryCount = 0;
                    }
                }
                hideRefreshAction();

            } else if (!"com.zalvorio.musikdj2019.Audio487777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalvorio.musikdj2019.Audio487777.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, so the error status here never changes
                // the title text.
                String statusText = intent.getStringExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the manager sends an unknown status name; only
                    // ERROR_EXPANDING has a reaction.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist entry's cache record with file presence,
     * network state and what the service is playing. The activity field must be set before
     * execute, because doInBackground reads everything through it. The result tells onPostExecute
     * whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio487777 activity;

        @Override
        protected Boolean doInBackground(Void... ignored) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Network state is read once per pass, so every item in the pass is judged against
                // the same Wi-Fi and online values.
                final boolean onWifi = NetworkUtils.isWifi();
                final boolean online = NetworkUtils.isOnline();
                if (activity.service != null) {
                    boolean servicePlaying = (activity.playlist.isSameAs(activity.service.getPlaylist()));
                    // When the service plays another list, an empty item stands in for its current
                    // item so that no row here matches it.
                    final AudioItem serviceItem = (servicePlaying ? activity.service.getCurrentItem() : AudioItem.empty());
                    final int n = activity.playlist.size();
                    AudioItem item;
                    CacheItem cacheItem;
                    String uri;
                    boolean serviceItemMatches;
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            serviceItemMatches = item.isSameAs(serviceItem);
                            // Only entries the cache service reports as downloaded get their keep
                            // mark and queue state checked.
                            if (activity.cacheService.isDownloaded(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                // An item marked keep keeps that mark only while the device is
                                // on Wi-Fi and its cached file still exists. If either is missing,
                                // the mark is dropped.
                                if (cacheItem.cached) {
                                    if (!(onWifi && activity.isCachedFileAvailable(cacheItem.filename))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (onWifi && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }

                                // The state comes from the cacheItem fetched above, before this
                                // pass changed its flag or status.
                                final CacheItem.State state = cacheItem.state;
                                // Queued downloads start only when online, and never for live or
                                // non-downloadable tracks.
                                if (online && state == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }

                                } else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
                                    if (!servicePlaying || !serviceItemMatches) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.State.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item has its status refreshed on every pass,
                            // whether or not it is downloaded: STREAMING or PLAYING while playing,
                            // PAUSED while paused, unchanged otherwise.
                            if (servicePlaying && serviceItemMatches) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.State.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.State.PLAYING);
                                    }
                                    changed = true;

                                } else if (activity.service.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    final int n = activity.playlist.size();
                    AudioItem item;
                    CacheItem cacheItem;
                    String uri;
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(onWifi && activity.isCachedFileAvailable(cacheItem.filename))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (onWifi && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled pass or one that changed nothing leaves the list alone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Row tap: a negative position, such as RecyclerView's -1 for a row no longer bound, is
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        sendAudioEvent();

        getActivityTitleForAnalytics();
    }

    /**
     * Stopping the blink also forces the time label visible, since the blink may have left it
     * hidden.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private boolean blinkState = false;

    private final Handler handler = new Handler();

    /**
     * Each tick flips the time label between visible and invisible; BlinkController decides the
     * tick timing.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }

    });

    /**
     * Reposts itself on the seek bar every 1000 ms while the service is playing; once playback
     * stops, the chain ends until updatePlayerControls starts it again. A position of -1 shows
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    final int position = service.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return AUDIO_EVENT;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio487777_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen is reachable only when the shared ParentChecker says so for the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen: if the permission is now held, the pending
     * ringtone action continues into the storage permission step; if not, the pending action is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the share text for a track. Title "Song" with artist "A" and year "1999" gives "Song
     * (A, 1999)"; only an album gives "Song (B)". A stream adds a space and its uri. Without a
     * title the uri alone is used. The result is always wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String value = "";

        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                String description = title;
                if (haveArtist || haveAlbum || haveYear) {
                    description = description + " (";

                    if (haveArtist) {
                        description = description + artist;

                        if (haveAlbum) {
                            description = description + ", " + album;
                        }

                        if (haveYear) {
                            description = description + ", " + year;
                        }
                    } else if (haveAlbum) {
                        description = description + album;

                        if (haveYear) {
                            description = description + ", " + year;
                        }
                    } else if (haveYear) {
                        description = description + year;
                    }

                    description = description + ")";
                }

                if (item.isStream()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }

                value = description;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    value = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, value);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player bar and indicator clicks. Play, pause and stop need the bound service; prev and next
     * fall back to moving only the local list when the service is on another list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (service != null) {
                    // Play first hands the current playlist to the service and starts at its
                    // current index, or 0 when there is no playlist.
                    service.setPlaylist(playlist);
                    service.retryCount = 0;
                    Intent intent = new Intent(service.getPlayAction(), null, Audio487777.this, service.getClass());
                    final int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX", index);
                    intent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    sendAudioEvent();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (service != null) {
                    Intent intent = new Intent(service.getPauseAction(), null, Audio487777.this, service.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, Audio487777.this, service.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // Prev and next go through the service only when it plays this list. Otherwise
                // only the local playlist index moves, and the rows are redrawn to show it.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(service.getPreviousAction(), null, Audio487777.this, service.getClass());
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
                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(service.getNextAction(), null, Audio487777.this, service.getClass());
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

            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                // again, with a toast naming the new mode.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                break;

            default:
                break;
        }
    }

    /**
     * Context menu choice: the item id carries the row index and the group id carries the
     * CATEGORY_ code set in onCreateContextMenu. An id of -1 or an unknown group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        final int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            int toastStringResId = 0;
            switch (item.getGroupId()) {
                // Track info only records the item and shows the spinner dialog; onPrepareDialog
                // for that dialog starts the actual fetch.
                case CATEGORY_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            gettingTrackItem = trackItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                // Ringtone, notification and alarm each need two permissions in turn:
                // write-settings first, then storage inside setRingtoneWithPermission.
                case CATEGORY_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CATEGORY_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(CATEGORY_RINGTONE, index);
                        }
                    }
                    break;

                case CATEGORY_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CATEGORY_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(CATEGORY_NOTIFICATION, index);
                        }
                    }
                    break;

                case CATEGORY_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CATEGORY_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(CATEGORY_ALARM, index);
                        }
                    }
                    break;

                // Share builds a plain-text send intent from describeNowPlaying; a missing
                // playlist or item shows a toast instead.
                case CATEGORY_SHARE:
                    if (shareEnabled) {
                        toastStringResId = 0;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String nowPlaying = describeNowPlaying(trackItem);
                                if (nowPlaying.length() == 0) {
                                    String appName = ThemeColors.getName(this, themeColor);
                                    nowPlaying = getString(R.string.listening_to, appName);
                                }
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                intent = shareIntent;
                            } else {
                                toastStringResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            toastStringResId = R.string.error_no_playlist;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        } else if (toastStringResId != 0) {
                            Toast.makeText(this, toastStringResId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Download-and-play: a PLAY intent for this track and playlist is wrapped in a
                // PendingIntent and given to the cache service, which can fire it once the
                // download is done. The pending load intent lets the playlist be read from file if
                // it isn't in memory then.
                case CATEGORY_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so a
                            // second download doesn't reuse the first one's PendingIntent with its
                            // old extras.
                            final int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = trackItem.title;
                            Intent playIntent = new Intent("com.zalvorio.musikdj2019.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_MANAGER_PREFIX", Audio487777_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.zalvorio.musikdj2019.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio487777_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound the call is direct; otherwise the
                                // same request goes out as a DOWNLOAD intent that starts the
                                // service.
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                sendAudioEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case CATEGORY_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Plain download without autoplay; live streams and non-downloadable
                            // items are skipped silently.
                            if (cacheService == null) {
                                intent = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.startDownload(trackItem.uri);
                            }
                        }
                    }
                    break;

                case CATEGORY_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; while it is unbound the choice
                    // does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case CATEGORY_PLAY_NOW:
                case CATEGORY_PLAY_LATER:
                    playTrack(index);
                    sendAudioEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the chosen row is the service's current track on
                // this same playlist.
                case CATEGORY_PAUSE:
                    if (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        service.retryCount = 0;
                        service.setAutoPlay(false);
                        intent = new Intent(service.getPauseAction(), null, Audio487777.this, service.getClass());
                        startService(intent);
                    }
                    break;

                case CATEGORY_STOP:
                    if (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        service.retryCount = 0;
                        service.setAutoPlay(false);
                        intent = new Intent(service.getStopAction(), null, Audio487777.this, service.getClass());
                        startService(intent);
                    }
                    break;

                // If the row is the service's current track it is rewound to 0 and its cached size
                // reset; for another row only the size is reset, which needs the cache service.
                // The rows are redrawn after either.
                case CATEGORY_NEW:
                    if (service != null) {
                        if (playlist != null) {
                            boolean stopped = false;
                            if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                service.retryCount = 0;
                                service.setAutoPlay(false);
                                service.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(index), 0);
                                }
                                stopped = true;
                            } else if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                                stopped = true;
                            }

                            if (stopped) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Deleting the cached copy goes through the bound service or, if it is unbound,
                // through a DELETE intent.
                case CATEGORY_DELETE_CACHED_FILE:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(trackItem.uri);
                            } else {
                                intent = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Setup order matters: views and the list first, then saved state, then the autoplay extra,
     * then the playlist source, since refreshPlaylistView reads autoPlayIndex and the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio487777_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) later
            // finds the controls' root.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        if (themeColor == -1) {
            themeColor = ThemeColors.getDefault(this);
        }

        // A restored gettingTrackItem means the track info spinner was up; the flag changes the
        // max age used for the playlist load below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            lastErrorHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            gettingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_ITEM);
            gettingTrackInfo = (gettingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_EXTRA);
            trackInfoAlbum = savedInstanceState.getString(ALBUM_INFO_EXTRA);
            trackInfoArtist = savedInstanceState.getString(ARTIST_INFO_EXTRA);
            trackInfoYear = savedInstanceState.getString(YEAR_INFO_EXTRA);
            trackInfoShoutcast = savedInstanceState.getString(SHOUTCAST_INFO_EXTRA);
            trackInfoDescription = savedInstanceState.getString(DESCRIPTION_INFO_EXTRA);
            trackInfoScrollY = savedInstanceState.getInt(SCROLL_Y_EXTRA, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_EXTRA);
            // The restored title is shown at once, before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_ON_RESUME);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_CAN_EXPAND);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra(AUTO_PLAY_EXTRA, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

        needsRefresh = false;
        // If the manager is not loading already, choose a source: an expandable playlist goes
        // through the manager; otherwise the list is built in place from the resource arrays and
        // shown at once.
        if (!Audio487777_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TRACK_TYPES_RES_ID, PLAYLIST_FILES_RES_ID);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed instead of 24 hours while track info is showing or
                // being fetched.
                final long maxAge = (showingTrackInfo || gettingTrackInfo ? 0L : PLAYLIST_MAX_AGE_MILLISECS);
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_URI;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        PLAYLIST_FILES_RES_ID,
                        PLAYLIST_TITLES_RES_ID,
                        PLAYLIST_DESCRIPTIONS_RES_ID,
                        PLAYLIST_TRACK_TYPES_RES_ID);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading, so its broadcast will deliver the playlist; only
            // fresh starts recompute expandability, and a running expansion gets its progress
            // shown.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TRACK_TYPES_RES_ID, PLAYLIST_FILES_RES_ID);
                needRefreshAction = playlistExpandable;
            }

            if (Audio487777_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Track info dialog: both OK and cancel clear showingTrackInfo so it isn't shown again after
     * rotation. Spinner: cancelling stops the fetch and removes the dialog so it is built fresh
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(Audio487777.this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(Audio487777.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                result = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cancel only takes effect while a fetch task exists; without one the
                        // spinner just closes and gettingTrackItem stays set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only when
     * needRefreshAction is set, and a refresh that started before the menu existed shows its
     * progress now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(SHARE_ACTION_MENU_RES_ID);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(SHARE_ACTION_MENU_RES_ID);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items are added only for a valid index. The ringtone entry needs a phone radio, since
     * setAsRingtone refuses ringtones on devices without one.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CATEGORY_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(CATEGORY_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(CATEGORY_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(CATEGORY_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CATEGORY_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(Audio487777.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track info fetch and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        service = null;
        super.onDestroy();
    }

    /**
     * Returns true for the handled cases; the shuffle items leave handled false, so the superclass
     * sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first, because the expanded playlist's refresh
                // restores the list position from preferences.
                saveListPosition();
                expandPlaylist();
                handled = true;

                sendAudioEvent();

                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (service != null) {
                    Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Share prefers the service's now-playing text (skipping no_track) plus a stream's
            // uri; without a track it describes the playlist's current item; failing both it uses
            // the app name.
            case R.id.share:
                String nowPlaying = "";
                if (service != null && service.hasTrack()) {
                    String track = service.getNowPlayingText();
                    if (track != null && track.length() > 0) {
                        if (!track.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, track);
                        }
                    }

                    AudioItem shareItem = service.getCurrentItem();
                    if (shareItem != null) {
                        if (shareItem.isStream()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying = nowPlaying + " ";
                            }
                            nowPlaying = nowPlaying + shareItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    String appName = ThemeColors.getName(this, themeColor);
                    nowPlaying = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return (handled ? true : super.onOptionsItemSelected(menuItem));
    }

    /**
     * The visible list position is written on every pause so the next refresh can scroll back to
     * it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Fills the dialog just before it shows. For track info each optional section (artist, album,
     * year, stream data, description) is shown only when its text is non-empty. For the spinner
     * the matching fetch task is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = trackInfoView.findViewById(R.id.album_text);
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = trackInfoView.findViewById(R.id.year_text);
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once would be limited by the old content height.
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
                break;

            // Spinner: live streams query stream data when the uri is new, otherwise the dialog
            // opens with an empty result. Other tracks run an asset or file task whose callback
            // shows the dialog with an empty result, so title and description fill it.
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewStatus(item.uri)) {
                            gettingTrackItem = item;
                            StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
                                public void onDownloaded(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }

                                public void onError(String html, int errorCode) {
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);

                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }

                    } else {
                        gettingTrackItem = item;
                        InfoCallback callback = new InfoCallback() {
                            public void onTrackInfo(TrackInfo result) {
                                showTrackInfo(item, DownloadResult.empty());
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try {
                                String uri = item.uri;
                                // Asset tracks are stored under the playlist's folder when one is
                                // set; "a.mp3" in folder "music" opens "music/a.mp3".
                                final String folder = (playlist != null ? playlist.folder : null);
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }

                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;

                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No item to fetch: removing the spinner is posted, so it happens after this
                    // preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null) {
                MenuItem x = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (x != null) {
                    x.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem x = submenu.findItem(menuId);
                if (x != null) {
                    x.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the CATEGORY_ code chosen in the context menu; a grant continues with
     * the mapped TYPE_ value. The pending action is cleared in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CATEGORY_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, TYPE_RINGTONE);
                }
                break;

            case CATEGORY_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, TYPE_NOTIFICATION);
                }
                break;

            case CATEGORY_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Back from the background on an expandable playlist: an EXPANDED status expands again, and
     * SAVED reloads with the 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio487777_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
     * The dialog's scroll offset is read from the live view when track info is showing, so the
     * restored dialog opens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_ITEM, gettingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastErrorHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(SCROLL_Y_EXTRA, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_EXTRA, trackInfoTitle);
        outState.putString(ALBUM_INFO_EXTRA, trackInfoAlbum);
        outState.putString(ARTIST_INFO_EXTRA, trackInfoArtist);
        outState.putString(YEAR_INFO_EXTRA, trackInfoYear);
        outState.putString(SHOUTCAST_INFO_EXTRA, trackInfoShoutcast);
        outState.putString(DESCRIPTION_INFO_EXTRA, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_ON_RESUME, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_CAN_EXPAND, playlistExpandable);
        outState.putString(STATUS_TEXT_EXTRA, statusText);
    }

    /**
     * Binds both services once per start and registers the three receivers if they aren't already,
     * then redraws the player bar from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio487777.this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.zalvorio.musikdj2019.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
            // The START action binds with BIND_AUTO_CREATE; the cache service is bound in the same
            // step, so both share bindRequested.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvorio.musikdj2019.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalvorio.musikdj2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvorio.musikdj2019.Audio487777.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalvorio.musikdj2019.Audio487777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalvorio.musikdj2019.Audio487777.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalvorio.musikdj2019.Audio487777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalvorio.musikdj2019.Audio487777.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless a save is already under way, cancels
     * the cache pass, unbinds, unregisters and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio487777_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
        }
        if (cacheBound || bindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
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

        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    /**
     * bg of -1 means no toolbar colour was found, so the controls keep their background; the text
     * colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fg);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String sendAudioEvent() {
        return AUDIO_EVENT.toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False when the cache service isn't bound, the name is null or empty, or the file at the
     * cache service's path doesn't exist.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Scrolls to the index stored under "listIndex" in this activity's own preferences, 0 if none.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), along with the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        int position;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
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

    /**
     * statusText is updated even when the view can't be found, so saved state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Maps TYPE_ values to the names used in error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String value;
        switch (type) {
            case TYPE_RINGTONE:
                value = getString(R.string.ringtone);
                break;
            case TYPE_NOTIFICATION:
                value = getString(R.string.notification_sound);
                break;
            case TYPE_ALARM:
                value = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return value;
    }

    /**
     * Records the pending action, then asks before opening the system write-settings screen for
     * this package. OK opens it with REQUEST_WRITE_SETTINGS; cancel, back or the negative button
     * clear the pending action.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalvorio.musikdj2019"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Refuses, with a toast for each case, when external storage isn't mounted, there is no
     * playlist, the index is invalid, the track is a live stream, or it is a ringtone on a device
     * without a phone radio; otherwise SetRingtoneService does the work.
     */
    private void setAsRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && type == TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneIntent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_TYPE", type);
        startService(ringtoneIntent);
    }

    /**
     * Second permission step. If storage write access is missing, a rationale dialog or the system
     * prompt asks for it, with the category as request code, and onRequestPermissionsResult
     * continues. If it is granted, the category is mapped to its TYPE_ value and the pending
     * action cleared.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is the category stored above, so the
                                // result arrives under the same code the direct request uses.
                                ActivityCompat.requestPermissions(Audio487777.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }

        } else {
            switch (type) {
                case CATEGORY_RINGTONE:
                    setAsRingtone(index, TYPE_RINGTONE);
                    break;

                case CATEGORY_NOTIFICATION:
                    setAsRingtone(index, TYPE_NOTIFICATION);
                    break;

                case CATEGORY_ALARM:
                    setAsRingtone(index, TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
     * position. With a bound service it may start a pending autoplay or the first track.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int layout = R.layout.audio_list_row_audio487777;
            TrackListAdapter adapter = new TrackListAdapter(Audio487777.this, Audio487777.this, Audio487777.this, playlist, layout);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (service != null) {
                if (autoPlayIndex >= 0) {
                    boolean matches = playlist.isSameAs(service.getPlaylist());
                    boolean serviceAvailable = service.isStopped();
                    boolean servicePaused = service.isPaused();
                    // Autoplay starts when the service is stopped, or when it is paused on a
                    // different playlist. autoPlayIndex is cleared even when nothing was played.
                    if (serviceAvailable || (servicePaused && !matches)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                } else if (needsRefresh) {
                    boolean matches = playlist.isSameAs(service.getPlaylist());
                    boolean serviceAvailable = service.isStopped();
                    boolean servicePaused = service.isPaused();
                    if (serviceAvailable || (servicePaused && !matches)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so needsRefresh needn't be cleared.
                    return;
                }

                needsRefresh = false;
            }
        }
    }

    // Keeps the service's playlist position in step with a newly loaded copy of the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing an unrelated list is left alone, neither re-pointed nor
                    // re-indexed.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise that item is searched in the new list by identity,
                    // then by uri. Example: the service's index is 3, but its item now sits at 5
                    // in the new list, so the new list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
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
                // The new list takes the service's playback state so rows draw the right marker
                // before the next state broadcast.
                newPlaylist.playerState = service.getState();
            }
            service.setPlaylist(newPlaylist);
            service.retryCount = 0;
        }
    }

    /**
     * Sets the current index, and when the adapter yields an item for that index and the service
     * is bound, gives the service this playlist and starts playback at that index. If the
     * connection was lost, it binds again with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if (trackItem != null && service != null) {
            service.setPlaylist(playlist);
            service.retryCount = 0;
            service.setAutoPlay(false);
            Intent intent = new Intent(service.getPlayAction(), null, Audio487777.this, service.getClass());
            intent.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()));
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(Audio487777.this);
    }

    /**
     * Assumes a phone radio when no TelephonyManager is available; otherwise PHONE_TYPE_NONE means
     * none.
     */
    private boolean hasPhoneService() {
        boolean value = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            value = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return value;
    }

    /**
     * Exactly one of play and pause is visible: pause while a track is present and the service is
     * on this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean trackPresent) {
        boolean isPlaying = trackPresent && isCurrentPlaylistPlaying();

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
     * Applies the mode to the service and the local playlist, updates the icon and stores the mode
     * name under "REPEAT_MODE", so getRepeatMode returns it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (service != null) {
            service.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and ONE_TRACK differ in icon and colour: off uses the secondary colour, the active modes
     * the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffling reorders the local list; the service's list gets the mode too and is shuffled on
     * its own only when it doesn't match the local one. The mode name is stored under
     * "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = (service != null ? service.getPlaylist() : null);
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!p.matches(playlist)) {
                        p.shuffle();
                    }
                } else {
                    p.shuffle();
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only switches to the accent colour; SEQUENTIAL
     * resets the drawable and uses the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * primaryTextColor -1 takes the accent from the toolbar theme's text colour; the secondary
     * colour is then derived from that accent when the theme resolves, else equals it. The tints
     * go to every player control.
     */
    private void applyThemeColors(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            accentColor = primaryTextColor;
        }

        secondaryColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), accentColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Clears the fetch state at once, then builds and shows the dialog on the main thread through
     * the handler, since fetch callbacks may come from a background thread.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String trackTitle;
                    String shoutcastInfo;

                    if (result != null && result != DownloadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        String resultTitle = result.getStreamTitle();
                        // With stream data the title gains two line breaks and the stream title,
                        // e.g. "Song\n\nLive set"; an empty stream title leaves just the item
                        // title.
                        trackTitle = (resultTitle.length() > 0 ? item.title + separator + separator + resultTitle : item.title);

                        shoutcastInfo = getString((result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator + getString(R.string.metadata_max_listeners, result.maxListeners) + separator + getString(R.string.metadata_bitrate, result.bitrate);

                    } else {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * A null tag is never new; any other tag is new unless it equals lastErrorHtml.
     */
    private boolean isNewStatus(String tag) {
        return (tag == null ? false : !tag.equals(lastErrorHtml));
    }

    /**
     * Asks the playlist manager to read the saved playlist file if it is no older than maxAge; the
     * result comes back through PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.zalvorio.musikdj2019.Audio487777.PlaylistManager.action.LOAD", null, this, Audio487777_PlaylistManager.class);
        loadIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's name, modes and id, then
     * asks it to expand the resource arrays and save the result. The refresh progress shows until
     * the expanded or error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.zalvorio.musikdj2019.Audio487777.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio487777_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_URI;
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio487777_PlaylistManager.setLastPlaylist(builder.build());
        expandIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_FILES_RES_ID);
        expandIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TITLES_RES_ID", PLAYLIST_TITLES_RES_ID);
        expandIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", PLAYLIST_DESCRIPTIONS_RES_ID);
        expandIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", PLAYLIST_TRACK_TYPES_RES_ID);
        expandIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * App-wide preferences for repeat and shuffle modes, separate from the per-activity
     * preferences holding the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.zalvorio.musikdj2019.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns OFF when nothing is stored, so the playlist and service fallbacks
     * apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws if the stored name isn't a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * The manager reads the playlist through the static setLastPlaylist, so it must be set before
     * the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zalvorio.musikdj2019.Audio487777.PlaylistManager.action.SAVE", null, this, Audio487777_PlaylistManager.class);
        saveIntent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio487777_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Both buttons share one click callback, which tells them apart by whichButton; back or
     * outside taps go to the cancel callback.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelCallback).create().show();
    }

    // If the menu is not created yet, the progress is shown once it is.
    private void showRefreshAction() {
        MenuItem refresh = refreshItem;
        if (refresh != null) {
            MenuItemCompat.expandActionView(refresh);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view if the menu exists, and clears any pending progress display either
     * way.
     */
    private void hideRefreshAction() {
        MenuItem refresh = refreshItem;
        if (refresh != null) {
            MenuItemCompat.collapseActionView(refresh);
        }
        refreshInProgress = false;
    }

    /**
     * Re-reads the seek bar and redraws the bar from the service. On this playlist with a track it
     * sets max, position, times and a seek listener and restarts progress updates; otherwise
     * everything is reset to no_track and "0:00".
     */
    private void updatePlayerControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());
                    // The service's text replaces the title only when no title view is cached yet
                    // or the title shows nothing or no_track, so an error message already shown
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    final int position = service.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = service.getDuration();
                    setTotalTimeText((duration != -1 ? TimeFormatter.format(duration) : "0:00"));

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service is on this playlist;
                        // programmatic progress updates also land here and must not seek.
                        if (fromUser) {
                            if (service != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    service.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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

                updatePlayPauseButtons(service.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reuses one Toast so quick changes replace the previous message instead of queueing; empty or
     * null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio487777.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

}
