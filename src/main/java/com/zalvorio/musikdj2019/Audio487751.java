/*
 * Runs the playlist screen: it builds or loads a list of audio items, shows it in a RecyclerView,
 * and controls playback through a bound AudioService and a bound AudioCacheService. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes all of this and
 * saves an expandable playlist. Playback state comes back from the service in two ways:
 * STATE_CHANGED, POSITION_CHANGED and now-playing broadcasts, and a one-second poller that reads
 * the position directly. Playlist loading and expansion run in the playlist manager service and
 * return as broadcasts, which replace the `playlist` field and push it to the audio service.
 * Shuffle and repeat modes are stored in shared preferences. Context menu groups lead to track
 * info dialogs, sharing, cache downloads, and a chain of permission steps for setting a ringtone.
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
 * The activity is its own click listener for every control-bar button. It is also the adapter's
 * item-click handler and context-menu builder, so row taps reach onItemClick and long presses
 * reach onCreateContextMenu.
 */
public class Audio487751 extends AndromoActivity
    implements View.OnClickListener,
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuCreator
{
    private static boolean initialized = true;

    /**
     * Shared by every instance of the class; isParentReachable asks it whether a parent screen can
     * be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only when onToolbarSwatchReady receives a color other than -1. It then paints the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle and is saved in instance state. Several branches
     * compare it with R.string.no_track to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Nearly every playback
     * path checks it for null, because it stays null until the first connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheServiceBound;
    /**
     * Stays null until the cache connection arrives. Download and delete actions start the service
     * with an explicit intent while it is null, and call it directly once it is set.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a pass started for one visible session cannot post
     * results into the next.
     */
    private Audio487751.CacheUpdateTask cacheUpdateTask;
    /**
     * Inflated once by onCreateDialog for dialog 2. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Saved scroll offset of the track info dialog. It is restored from the bundle in onCreate and
     * applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the track info dialog's contents. showTrackInfo writes them,
     * onPrepareDialog shows one section per non-empty string, and they survive recreation through
     * the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set just before showDialog(3), cleared when the
     * fetch ends or is cancelled, and saved as a Parcelable so a rotation during the fetch can
     * resume it.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The URI of the last live stream whose info lookup failed; isNewHtml compares against it. It
     * is volatile, so a write made on one thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources call for expansion by the playlist manager. It decides whether
     * onCreate loads or builds the list, whether onStop saves it, and whether onRestart reloads.
     */
    private boolean playlistIsExpandable;
    /**
     * Reset to false in onCreate. onServiceConnected and refreshAdapter read it as a request to
     * start track 0 and clear it once acted on.
     */
    private boolean autoPlayFirst;
    /**
     * Set to true when a configuration change retains an instance, and reset to false in each
     * onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is null whenever the options menu has not been built or has
     * dropped the refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the menu item existed.
     * onCreateOptionsMenu replays it, and the flag is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Keeps the refresh item in the options menu. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open. It is saved so onCreate can avoid a
     * fresh day-limited reload while the dialog is restored.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It is replaced by playlist manager broadcasts, and by the
     * service's own instance when both describe the same list.
     */
    private Playlist playlist;
    private AdHolder cacheCallback;
    /**
     * The view fields below are looked up lazily with findViewById. onStop and playTrackAt null
     * some of them, so the next access finds the current layout's view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet chosen. onCreate fills it from ThemeColors.getDefault, and the share paths
     * pass it to ThemeColors.getName when there is no track text.
     */
    int fallbackStringResId = -1;
    /**
     * Together with pendingTrackIndex, this keeps a ringtone request alive across the settings
     * screen and the permission dialogs. -1 means nothing is pending, and every exit path of the
     * chain resets both fields.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences before the service is bound.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the shown one instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * This starting value is kept until applyThemeColors assigns a color from the toolbar swatch
     * or the theme. secondaryColor follows the same rule.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected. bindingInProgress covers the gap before
     * that, so onStart does not bind twice. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * These flags gate the matching context menu entries and their handlers. shareInActionBar
     * decides whether the share item is pinned to the action bar or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Flipped by each blinker tick to alternate the visibility of the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity. The info callbacks post
     * through it so dialog changes run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Read from the "AutoPlayTrack" intent extra, where -1 means no request. It is consumed once
     * playback is started, either in refreshAdapter or in onServiceConnected.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio487751_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Lower-cases the type name and appends the suffix, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with this activity and the "material" key.
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady( int toolbarColor, int accentColor )
    {
        // -1 means the swatch had no toolbar color, so the controls keep their current background.
        if( toolbarColor != -1 )
        {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = findViewById( R.id.music_controls );
            if( layout != null )
                layout.setBackgroundColor( this.toolbarColor );
        }

        // A value of -1 here makes applyThemeColors fall back to the toolbar theme's text color.
        applyThemeColors( accentColor );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    /**
     * Receives the playlist manager's results and folds each new list into the screen and the
     * bound service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            if( "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // updateService is decided before the field is replaced. It becomes false when
                // there is no service, or when the service holds a non-null list that differs from
                // this screen's list. The && binds tighter than the ||. A list loaded here
                // therefore never displaces playback of another list, while a service with no list
                // still receives it.
                boolean updateService = true;

                if( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) )
                    updateService = false;

                // The modes are read before the field is replaced, so any fallback in
                // getRepeatMode or getShuffleMode still sees the old list. They are then applied
                // to the loaded list, so the user's choice survives a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio487751_PlaylistManager.getCurrentPlaylist();
                if( loadedPlaylist != null )
                {
                    // When the manager has no list, the branch does nothing and the screen keeps
                    // its previous list.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track position into the new list before the
                    // adapter shows it.
                    updateServicePlaylist( playlist );

                    refreshAdapter();

                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // Writes the freshly loaded list back through the playlist manager's save
                    // action.
                    savePlaylist();

                    // Sets the list on the service a second time and resets its retry counter, but
                    // only when the check made before the replacement allowed it.
                    if( updateService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // Restores the paused blink when the service is paused on this list; the
                    // Playing and Preparing paths stop it.
                    if( audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused )
                        startBlinking();
                }
            }
            else if( "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No stored list could be loaded, so the list is rebuilt from the resource arrays
                // by the manager.
                expandPlaylist();
            }
            else if( "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Mirrors the loaded branch, except that it neither saves nor refreshes the
                // playback views. The expand request already asks the manager to save afterwards.
                boolean updateService = true;

                if( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) )
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null list leaves the old list in place, but the refresh spinner is still
                // stopped below.
                Playlist expandedPlaylist = Audio487751_PlaylistManager.getCurrentPlaylist();
                if( expandedPlaylist != null )
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist( playlist );

                    refreshAdapter();

                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    if( updateService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }
                }

                // Runs whether or not a list arrived, so the spinner never stays on after an
                // expansion finishes.
                stopRefreshAnimation();
            }
            else if( "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if( "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // A missing status extra skips the handling. valueOf throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant.
                String status = intent.getStringExtra( "com.zalvorio.musikdj2019.PlaylistManager.extra.STATUS" );
                if( status != null )
                {
                    // Only ERROR_EXPANDING has handling: it stops the spinner that expandPlaylist
                    // started. Other statuses are ignored.
                    final PlaylistStatus statusEnum = PlaylistStatus.valueOf( status );

                    switch( statusEnum )
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Registered in onStart for both ringtone actions. Both are received and produce no change
     * here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            if( "com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if( "com.zalvorio.musikdj2019.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Turns the audio service's local broadcasts into updates of the seek bar, title, buttons and
     * list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            // Broadcasts for another playlist are ignored
            if( !isCurrentPlaylistPlaying() )
                return;

            if( "com.zalvorio.musikdj2019.broadcast.STATE_CHANGED".equals( action ) )
            {
                // The STATE extra must hold a PlaybackState constant name. valueOf throws for a
                // null or unknown name.
                final String stateName = intent.getStringExtra( "com.zalvorio.musikdj2019.extra.STATE" );

                intent.getIntExtra( "com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0 );

                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );

                switch( state )
                {
                    // A new track is starting. The title comes from the service, the pause button
                    // shows, blinking stops, and the position reads 0:00 until the first position
                    // update.
                    case Preparing:

                        if( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );
                        updatePlayPauseButtons( true );
                        stopBlinking();

                        if( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );

                        break;
                    // The seek bar and time are zeroed. The title is cleared unless it already
                    // shows the no-track text, which is left in place.
                    case Stopped:

                        resetSeekBar();

                        updatePlayPauseButtons( false );
                        stopBlinking();

                        // Example: a title "Song A" becomes "", while the no_track text stays
                        // unchanged.
                        if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                            setTrackTitle( "" );

                        break;
                    // refreshPlaybackUi re-reads the duration and position and restarts the
                    // one-second poller.
                    case Playing:

                        refreshPlaybackUi();

                        updatePlayPauseButtons( true );
                        stopBlinking();
                        break;
                    // The play button shows and the current time starts blinking until playback
                    // resumes or stops.
                    case Paused:

                        updatePlayPauseButtons( false );
                        startBlinking();

                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can mark the playing
                // row. recyclerView is set in onCreate, before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if( "com.zalvorio.musikdj2019.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if( seekBar != null )
                {
                    // A missing extra reads as position 0.
                    final int seekPosition = intent.getIntExtra( "com.zalvorio.musikdj2019.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress( seekPosition );

                    String currentTime = TimeFormatter.format( seekPosition );
                    setCurrentTimeText( currentTime );
                }
            }
            else if( "com.zalvorio.musikdj2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                // An empty or missing text is replaced by the no-track text.
                String nowPlaying = intent.getStringExtra( "com.zalvorio.musikdj2019.extra.NOW_PLAYING_TEXT" );

                // A non-empty text is blanked while the service is stopped and the title has
                // already been cleared away from the no-track text, so a late broadcast does not
                // restore a stale title.
                if( nowPlaying == null || nowPlaying.length() == 0 )
                {
                    nowPlaying = getString( R.string.no_track );
                }
                else
                {
                    if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        nowPlaying = "";
                }

                setTrackTitle( nowPlaying );
            }
            else if( "com.zalvorio.musikdj2019.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if( "com.zalvorio.musikdj2019.broadcast.ERROR".equals( action ) )
            {
                // Error broadcasts without a message leave the title unchanged.
                final String errorMsg = intent.getStringExtra( "com.zalvorio.musikdj2019.extra.ERROR_MESSAGE" );

                if( errorMsg != null )
                    setTrackTitle( errorMsg );
            }
        }
    }

    /**
     * Runs the steps that need a live service reference, and joins this screen's list with
     * whatever the service is already playing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            // The binder carries a reference to the service object. Its get() result is cast
            // directly, and the later steps check audioService for null.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Restores the blink when the service is already paused on this list.
            if( audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused )
                startBlinking();

            // The service's list wins when it is non-empty and the same as this one. The screen
            // then adopts that instance, and shares its index and state with the adapter.
            if( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or absent service list is replaced by this screen's list. A different
                // non-empty list is left playing untouched.
                if( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    if( playlist.isSameAs( servicePlaylist ) )
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay( false );

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.setPlaylist( servicePlaylist );
                    }
                }
                else
                {
                    // Autoplay is switched off in both cases, so handing over the list does not
                    // start playback by itself.
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;
                    audioService.setAutoPlay( false );
                }

                // An index from the launching intent takes precedence over autoPlayFirst. Both are
                // consumed, so a later reconnect does not replay them.
                if( autoPlayTrackIndex >= 0 )
                {
                    playTrackAt( autoPlayTrackIndex );
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }
                else if( autoPlayFirst )
                {
                    playTrackAt( 0 );
                    autoPlayFirst = false;
                }
            }

            // The indicators are refreshed here because the mode getters can fall back to the
            // service's values.
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // audioService is kept after a disconnect. Only the bound flag is cleared.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service that tracks downloaded files for list items.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // switchFile runs before loadAndMerge, so the merge applies to the file selected here.
            audioCacheService.switchFile( "audio_cache.dat" );

            audioCacheService.loadAndMerge( "Audio487751_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // Both the flag and cacheCallback are dropped when the cache service goes away.
            cacheServiceBound = false;
            cacheCallback = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkController blinker = new BlinkController( new Runnable()
    {
        @Override
        public void run()
        {
            // Does nothing until the current-time view has been found. The flag flips after each
            // tick, so the view alternates between visible and invisible.
            if( currentTimeView != null )
            {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Polls the service once a second for the playback position. It reschedules itself only while
     * isPlaying is true, so pausing or stopping ends the loop until refreshPlaybackUi posts it
     * again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // No service means nothing to poll, and the loop ends here.
            if( audioService == null )
                return;

            if( seekBar != null )
            {
                final int seekPosition = audioService.getCurrentPosition();

                // The service reports -1 when it has no position. The else branch then shows 0:00.
                if( seekPosition != -1 )
                {
                    seekBar.setProgress( seekPosition );

                    String currentTime = TimeFormatter.format( seekPosition );
                    setCurrentTimeText( currentTime );
                }
                else
                {
                    seekBar.setProgress( seekPosition );
                    setCurrentTimeText( "0:00" );
                }

                // postDelayed goes through the seek bar, so the loop stops being rescheduled after
                // onStop clears the field.
                if( audioService.isPlaying() )
                    seekBar.postDelayed( progressUpdater, 1000L );
            }
        }
    };

    /**
     * Off the UI thread, reconciles each list item's cache record with the network state, the
     * presence of its file, and the service's playback. The `activity` field must be set before
     * execute, because doInBackground dereferences it at once.
     */
    final class CacheUpdateTask extends AsyncTask<Object, String, Boolean>
    {
        /**
         * The screen whose list, cache service and audio service the task reads.
         */
        Audio487751 activity;

        @Override
        protected Boolean doInBackground( Object... params )
        {
            boolean updated = false;

            Playlist currentList = activity.playlist;

            if( currentList != null && activity.audioCacheService != null )
            {
                // Wi-Fi and connectivity are read once, so the whole pass uses one snapshot of the
                // network state.
                final boolean wifiStatus = NetworkUtils.isWifi();
                final boolean networkStatus = NetworkUtils.isOnline();

                if( activity.audioService != null )
                {
                    // Tells whether the service is playing this screen's list. If it is not, no
                    // item is treated as the service's current track.
                    final boolean playingCurrentList = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    // A placeholder item stands in when the service plays another list.
                    final AudioItem serviceTrack = playingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for( int i = 0, size = activity.playlist.size(); i < size; i++ )
                    {
                        if( isCancelled() )
                            break;

                        AudioItem item = activity.playlist.getItem( i );

                        if( item == null )
                            continue;

                        final String uri = item.uri;
                        final boolean isServiceTrack = item.isSameAs( serviceTrack );

                        // Only items the cache service reports as downloaded have their cache
                        // record reconciled.
                        if( activity.audioCacheService.isDownloaded( uri ) )
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem( uri );

                            // A cached flag is kept only while on Wi-Fi with the file present.
                            // Example: a cached item with Wi-Fi off loses its flag, and the rows
                            // are redrawn afterwards.
                            if( cacheItem.cached )
                            {
                                // A missing file or a non-Wi-Fi network both clear the flag.
                                if( !( wifiStatus && activity.isCachedFilePresent( cacheItem.filename ) ) )
                                {
                                    activity.audioCacheService.setItemFlag( uri, false );
                                    updated = true;
                                }
                            }
                            else if( cacheItem.state == CacheItem.State.DOWNLOADED )
                            {
                                // The same Wi-Fi and file test decides promotion here.
                                if( wifiStatus && activity.isCachedFilePresent( cacheItem.filename ) )
                                {
                                    activity.audioCacheService.setItemFlag( uri, true );
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus( uri, CacheItem.State.NONE );
                                }

                                updated = true;
                            }

                            // QUEUED items start downloading once the device is online, but only
                            // if they are downloadable and not live streams.
                            CacheItem.State playerState = cacheItem.state;

                            if( networkStatus && playerState == CacheItem.State.QUEUED )
                            {
                                if( item.isDownloadable() && !item.type.isLiveStream() )
                                    activity.audioCacheService.startDownload( item.uri );
                            }
                            else if( ( playerState == CacheItem.State.PLAYING || playerState == CacheItem.State.STREAMING ) && ( !playingCurrentList || !isServiceTrack ) )
                            {
                                // A PLAYING or STREAMING mark on an item that is no longer the
                                // service's current track, or that belongs to a list the service
                                // is not playing, is reset to STOPPED.
                                activity.audioCacheService.setItemStatus( uri, CacheItem.State.STOPPED );
                                updated = true;
                            }
                        }

                        // The service's current track gets its live state whether or not it is
                        // downloaded: STREAMING or PLAYING while playing, PAUSED while paused.
                        if( playingCurrentList && isServiceTrack )
                        {
                            if( activity.audioService.isPlaying() )
                            {
                                if( activity.audioService.isStreaming() )
                                    activity.audioCacheService.setItemStatus( uri, CacheItem.State.STREAMING );
                                else
                                    activity.audioCacheService.setItemStatus( uri, CacheItem.State.PLAYING );

                                updated = true;
                            }
                            else if( activity.audioService.isPaused() )
                            {
                                // A stopped service leaves the track's mark unchanged.
                                activity.audioCacheService.setItemStatus( uri, CacheItem.State.PAUSED );
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the cached-flag reconciliation runs, and no playback
                    // marks are touched.
                    for( int i = 0, size = activity.playlist.size(); i < size; i++ )
                    {
                        if( isCancelled() )
                            break;

                        AudioItem item = activity.playlist.getItem( i );

                        if( item == null )
                            continue;

                        final String uri = item.uri;

                        if( activity.audioCacheService.isDownloaded( uri ) )
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem( uri );

                            // A cached item on Wi-Fi with its file present is skipped by continue,
                            // so it does not count as a change.
                            if( cacheItem.cached )
                            {
                                if( wifiStatus && activity.isCachedFilePresent( cacheItem.filename ) )
                                    continue;

                                activity.audioCacheService.setItemFlag( uri, false );
                            }
                            else
                            {
                                // Downloaded but unflagged items outside the DOWNLOADED state are
                                // skipped as well.
                                if( cacheItem.state != CacheItem.State.DOWNLOADED )
                                    continue;

                                if( wifiStatus && activity.isCachedFilePresent( cacheItem.filename ) )
                                {
                                    activity.audioCacheService.setItemFlag( uri, true );
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus( uri, CacheItem.State.NONE );
                                }
                            }
                            // Reached only after a flag or state was changed above.
                            updated = true;
                        }
                    }
                }
            }
            else if( activity.playlist != null )
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // false means nothing changed, so onPostExecute skips the redraw.
            return updated;
        }

        @Override
        protected void onPostExecute( Boolean updated )
        {
            // Rows are redrawn only for an uncancelled pass that changed something, and only while
            // the recycler exists.
            if( !isCancelled() && updated && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Receives the outcome of a stream, asset or file info task for one item. Each outcome ends
     * with the task state cleared and the progress dialog removed.
     */
    class trackInfoAudioCallback implements StreamInfoTask.DownloadListener, InfoCallback
    {
        private AudioItem item;

        public trackInfoAudioCallback( final AudioItem item )
        {
            this.item = item;
        }

        /**
         * The cleanup is posted to the handler, so the dialog is removed on the handler's thread.
         */
        public void onCancelled()
        {
            // Clearing gettingTrackInfo here stops a later save from resuming a cancelled fetch.
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    trackInfoTask = null;
                    gettingTrackInfo = null;
                    removeDialog( 3 );
                }
            } );
        }

        @Override
        public void onError( final String html, final int errorCode )
        {
            // The address is remembered so the lookup is not repeated for it
            if( isNewHtml( item.uri ) )
                lastBadHtml = item.uri;

            // The dialog still opens, showing only the item's own title and description.
            showTrackInfo( item, DownloadResult.empty() );
        }

        @Override
        public void onDownloaded( final DownloadResult result )
        {
            // A failed fetch has been shown by onError already.
            if( result.getErrorCode() == 0 )
                showTrackInfo( item, result );
        }

        // The stream formatter shows the item's own title and description; the tags are not shown.
        @Override
        public void onTrackInfo( final TrackInfo info )
        {
            showTrackInfo( item, DownloadResult.empty() );
        }
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A stream item then gets " " plus its URI appended, and the whole is
     * placed in the listening_to template.
     */
    private String buildNowPlayingText( AudioItem item )
    {
        String nowPlayingText = "";

        if( item != null )
        {
            final String audioItemTitle = item.title;

            // With no title, only the URI is used; the artist, album, year and stream URI
            // additions are skipped.
            if( audioItemTitle == null || audioItemTitle.length() <= 0 )
            {
                // Fallback to URI if possible
                final String audioItemUri = item.uri;

                if( audioItemUri != null && audioItemUri.length() > 0 )
                    nowPlayingText = item.uri;
            }
            else
            {
                // The parentheses appear only when at least one of artist, album and year is
                // non-empty. The present parts are joined by ", " in that order.
                nowPlayingText = audioItemTitle;

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Example: album "B" alone gives "Song (B)". Year alone gives "Song (1999)".
                if( hasArtist || hasAlbum || hasYear )
                {
                    nowPlayingText += " (";

                    if( hasArtist )
                    {
                        nowPlayingText += artist;

                        if( hasAlbum )
                            nowPlayingText += ", " + album;

                        if( hasYear )
                            nowPlayingText += ", " + year;
                    }
                    else if( hasAlbum )
                    {
                        nowPlayingText += album;

                        if( hasYear )
                            nowPlayingText += ", " + year;
                    }
                    else if( hasYear )
                    {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // Stream items add their address after a space, so shared text points to the
                // stream.
                final boolean hasUri = item.isStream();
                if( hasUri )
                {
                    if( nowPlayingText.length() > 0 )
                        nowPlayingText += " ";

                    nowPlayingText += item.uri;
                }
            }
        }

        // The template is applied even when the text is empty, for example for a null item.
        nowPlayingText = getString( R.string.listening_to, nowPlayingText );
        return nowPlayingText;
    }

    private void updatePlayPauseButtons( boolean playButtonDisabled )
    {
        // The argument means "playing". It is forced to false unless the service holds this
        // screen's list, so playback of another list shows the play button here.
        playButtonDisabled = playButtonDisabled && isCurrentPlaylistPlaying();

        // Exactly one of play and pause is visible once both buttons are found. Pause is visible
        // when the adjusted flag is true.
        if( playButton == null )
            playButton = findViewById( R.id.play );
        if( playButton != null )
        {
            if( playButtonDisabled )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }
        if( pauseButton == null )
            pauseButton = findViewById( R.id.pause );
        if( pauseButton != null )
        {
            if( playButtonDisabled )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    /**
     * The view is found lazily and cached. Calls made before the layout holds it do nothing.
     */
    private void setCurrentTimeText( String timeText )
    {
        if( currentTimeView == null )
            currentTimeView = findViewById( R.id.time_current );
        if( currentTimeView != null )
            currentTimeView.setText( timeText );
    }

    private void setTotalTimeText( String timeText )
    {
        if( totalTimeView == null )
            totalTimeView = findViewById( R.id.time_total );
        if( totalTimeView != null )
            totalTimeView.setText( timeText );
    }

    /**
     * Starts the blink cycle driven by the blinker's runnable.
     */
    private void startBlinking()
    {
        if( blinker != null )
            blinker.start();
    }

    /**
     * Acts only once the current-time view is known. It forces the view visible, so a blink
     * stopped mid-cycle never leaves the time hidden.
     */
    private void stopBlinking()
    {
        if( blinker != null && currentTimeView != null )
        {
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Collapsing the action view ends the spinner. The pending flag is also cleared, so a later
     * menu build does not restart it.
     */
    private void stopRefreshAnimation()
    {
        if( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );

        progressStartPending = false;
    }

    /**
     * Before the menu exists, the request is kept in progressStartPending. onCreateOptionsMenu
     * replays it once refreshMenuItem is set.
     */
    private void startRefreshAnimation()
    {
        if( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            progressStartPending = false;
        }
        else
            progressStartPending = true;
    }

    /**
     * Picks the accent and secondary colors and tints the control bar with them. The shuffle and
     * repeat indicators get the secondary color here, and updateShuffleIndicator and
     * updateRepeatIndicator recolor them per mode.
     */
    private void applyThemeColors( int streamingColor )
    {
        // -1 means no swatch color, so the text color of the toolbar theme is used. If the theme
        // attribute does not resolve, accentColor keeps its previous value.
        if( streamingColor == -1 )
        {
            int themeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if( themeResId != 0 )
            {
                streamingColor = ThemeUtils.getTextColor( ThemeUtils.resolveTheme( this, themeResId ) );
                accentColor = streamingColor;
            }
        }
        else
        {
            accentColor = streamingColor;
        }

        // The secondary color starts as the accent and is replaced by the theme's secondary color
        // when the toolbar theme resolves.
        secondaryColor = accentColor;

        int themeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if( themeResId != 0 )
            secondaryColor = ThemeUtils.getSecondaryColor( ThemeUtils.resolveTheme( this, themeResId ), accentColor );

        ImageView imageView;

        // Each view is tinted only if the inflated controls contain it. Play, pause, prev and next
        // use SRC_IN, so the icon shape keeps the accent color.
        if( ( imageView = (ImageView) findViewById( R.id.play ) ) != null )
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

        if( ( imageView = (ImageView) findViewById( R.id.pause ) ) != null )
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

        TextView textView;
        if( ( textView = (TextView) findViewById( R.id.track_title ) ) != null )
            textView.setTextColor( accentColor );

        if( ( textView = (TextView) findViewById( R.id.time_current ) ) != null )
            textView.setTextColor( accentColor );

        if( ( imageView = (ImageView) findViewById( R.id.prev ) ) != null )
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

        if( ( imageView = (ImageView) findViewById( R.id.next ) ) != null )
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

        // The shuffle and repeat indicators use the secondary color here.
        if( ( imageView = (ImageView) findViewById( R.id.indicator_shuffle ) ) != null )
            imageView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );

        if( ( imageView = (ImageView) findViewById( R.id.indicator_repeat ) ) != null )
            imageView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );

        if( ( textView = (TextView) findViewById( R.id.time_total ) ) != null )
            textView.setTextColor( accentColor );
    }

    /**
     * Builds the control bar and the list, restores dialog and title state, then either starts a
     * playlist load or builds the list at once from resources.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Obtained before onStart runs, because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio487751_activity_title );

        // The controls live in a ViewStub that is replaced by the music_controls layout.
        ViewStub stub = findViewById( R.id.music_controls );
        if( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            // With View.NO_ID the inflated layout keeps its own root id instead of taking a new one.
            stub.setInflatedId( View.NO_ID );
            // If nothing is inflated, the stub is hidden.
            if( stub.inflate() == null )
                stub.setVisibility( View.GONE );
        }

        if( playButton == null )
            playButton = findViewById( R.id.play );
        if( playButton != null )
            playButton.setOnClickListener( this );

        if( pauseButton == null )
            pauseButton = findViewById( R.id.pause );
        if( pauseButton != null )
            pauseButton.setOnClickListener( this );

        ImageButton button = findViewById( R.id.prev );
        if( button != null )
            button.setOnClickListener( this );

        button = findViewById( R.id.next );
        if( button != null )
            button.setOnClickListener( this );

        button = findViewById( R.id.indicator_shuffle );
        if( button != null )
            button.setOnClickListener( this );

        button = findViewById( R.id.indicator_repeat );
        if( button != null )
            button.setOnClickListener( this );

        // The layout must contain R.id.recycler, because later code uses recyclerView without a
        // null check. setHasFixedSize tells RecyclerView that adapter changes do not alter its own
        // size.
        recyclerView = findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Chosen once. A later onCreate on the same instance keeps the value.
        if( fallbackStringResId == -1 )
            fallbackStringResId = ThemeColors.getDefault( this );

        // restoringTrackInfo is true when the dialog was open or a fetch was running. The playlist
        // load below then gets a max age of 0 instead of a day.
        boolean restoringTrackInfo;
        if( savedInstanceState != null )
        {
            restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            gettingTrackInfo = savedInstanceState.getParcelable( "GettingTrackInfo" );
            // A fetch interrupted by recreation also counts as restoring, so its dialog can
            // reappear.
            if( gettingTrackInfo != null )
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            if( statusText != null )
                setTrackTitle( statusText );

            // Restores a spinner that was requested before the menu existed, along with the menu
            // and expansion flags.
            progressStartPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistIsExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
        {
            restoringTrackInfo = false;
        }

        // An "AutoPlayTrack" extra asks for that index to start once the service is bound.
        Intent intent = getIntent();
        if( intent != null )
        {
            autoPlayTrackIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        // The first track is never autoplayed from a fresh create. Only an explicit index from the
        // intent can start playback.
        autoPlayFirst = false;

        // If the manager is already loading or expanding, no new request is sent. Its broadcast
        // will deliver the list.
        if( !Audio487751_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            // The track type and file arrays decide whether the list needs the manager's
            // expansion.
            playlistIsExpandable = Playlist.isExpandable( this, R.array.Audio487751_track_types, R.array.Audio487751_track_files );

            if( playlistIsExpandable )
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, since 1000 × 60 × 60 × 24 = 86,400,000. The age limit
                // is dropped to 0 while track info is open or restoring.
                loadPlaylist( !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L );
            }
            else
            {
                // A fixed list is built synchronously from four parallel resource arrays, with the
                // saved modes applied.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                builder.name = "Audio487751/playlist_5";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources( this, R.array.Audio487751_track_files,
                        R.array.Audio487751_track_titles, R.array.Audio487751_track_descriptions, R.array.Audio487751_track_types );
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The id is the class name, the same id expandPlaylist gives its list.
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        }
        else
        {
            // Only a fresh create recomputes the flags. A recreation keeps the restored values.
            if( savedInstanceState == null )
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable( this, R.array.Audio487751_track_types, R.array.Audio487751_track_files );

            // Resumes the spinner if an expansion is still running.
            if( Audio487751_PlaylistManager.isExpanding( this ) )
                startRefreshAnimation();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        // Records the display rotation in displayRotation.
        Display defaultDisplay = ( (WindowManager) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
        if( defaultDisplay != null )
            displayRotation = defaultDisplay.getRotation();

        // Theme colors apply until onToolbarSwatchReady supplies a swatch color.
        applyThemeColors( -1 );
    }

    /**
     * Uses the managed dialog API: a dialog is created once per id and re-prepared on each
     * showDialog. removeDialog(3) throws the progress dialog away, so the next show builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        AlertDialog.Builder alertDialogBuilder;
        LayoutInflater inflater;
        Dialog dlg;
        ProgressDialog progress;

        switch( id )
        {
            case 2:     // Track info
                inflater = LayoutInflater.from( this );
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

                alertDialogBuilder = new AlertDialog.Builder( this )
                .setTitle( R.string.track_info_dialog_title )
                .setView( trackInfoView )
                .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        // Both dismissal paths clear the flag, so recreation does not reopen the
                        // dialog.
                        showingTrackInfo = false;
                    }
                } )
                .setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        showingTrackInfo = false;
                    }
                } );
                dlg = alertDialogBuilder.create();
                return dlg;

            case 3:     // Progress while the track info is fetched
                progress = new ProgressDialog( this );
                progress.setMessage( getString( R.string.getting_track_info ) );
                progress.setIndeterminate( true );
                // Cancelling the progress dialog cancels the running task with interruption,
                // clears the fetch state, and discards the dialog.
                progress.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        if( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog( 3 );
                        }
                    }
                } );
                return progress;
        }
        return super.onCreateDialog( id );
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch itself, so each
     * showDialog(3) launches one info task.
     */
    @Override
    protected void onPrepareDialog( final int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        TextView textView;
        View view, view2;

        switch( id )
        {
            case 2:

                // Nothing is filled while the flag is false.
                if( showingTrackInfo )
                {
                    if( trackInfoView != null )
                    {
                        textView = trackInfoView.findViewById( R.id.title_text );
                        if( textView != null )
                        {
                            String title = trackInfoTitle;
                            // A null or empty title falls back to the no-title string.
                            if( title == null || title.length() <= 0 )
                                title = getString( R.string.track_has_no_title );

                            textView.setText( title );
                        }

                        view = trackInfoView.findViewById( R.id.artist_heading );
                        view2 = trackInfoView.findViewById( R.id.artist_line );
                        textView = trackInfoView.findViewById( R.id.artist_text );

                        // Each section has a heading, a divider and a text view. All three are
                        // shown together for a non-empty value, and all three are set to GONE for
                        // a null or empty one.
                        if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                        {
                            if( view != null )
                                view.setVisibility( View.VISIBLE );
                            if( view2 != null )
                                view2.setVisibility( View.VISIBLE );
                            if( textView != null )
                            {
                                textView.setText( trackInfoArtist );
                                textView.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if( view != null )
                                view.setVisibility( View.GONE );
                            if( view2 != null )
                                view2.setVisibility( View.GONE );
                            if( textView != null )
                                textView.setVisibility( View.GONE );
                        }

                        view = trackInfoView.findViewById( R.id.album_heading );
                        view2 = trackInfoView.findViewById( R.id.album_line );
                        textView = trackInfoView.findViewById( R.id.album_text );

                        if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                        {
                            if( view != null )
                                view.setVisibility( View.VISIBLE );
                            if( view2 != null )
                                view2.setVisibility( View.VISIBLE );
                            if( textView != null )
                            {
                                textView.setText( trackInfoAlbum );
                                textView.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if( view != null )
                                view.setVisibility( View.GONE );
                            if( view2 != null )
                                view2.setVisibility( View.GONE );
                            if( textView != null )
                                textView.setVisibility( View.GONE );
                        }

                        view = trackInfoView.findViewById( R.id.year_heading );
                        view2 = trackInfoView.findViewById( R.id.year_line );
                        textView = trackInfoView.findViewById( R.id.year_text );

                        if( trackInfoYear != null && trackInfoYear.length() > 0 )
                        {
                            if( view != null )
                                view.setVisibility( View.VISIBLE );
                            if( view2 != null )
                                view2.setVisibility( View.VISIBLE );
                            if( textView != null )
                            {
                                textView.setText( trackInfoYear );
                                textView.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if( view != null )
                                view.setVisibility( View.GONE );
                            if( view2 != null )
                                view2.setVisibility( View.GONE );
                            if( textView != null )
                                textView.setVisibility( View.GONE );
                        }

                        view = trackInfoView.findViewById( R.id.shoutcast_heading );
                        view2 = trackInfoView.findViewById( R.id.shoutcast_line );
                        textView = trackInfoView.findViewById( R.id.shoutcast_text );

                        if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                        {
                            if( view != null )
                                view.setVisibility( View.VISIBLE );
                            if( view2 != null )
                                view2.setVisibility( View.VISIBLE );
                            if( textView != null )
                            {
                                textView.setText( trackInfoShoutcast );
                                textView.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if( view != null )
                                view.setVisibility( View.GONE );
                            if( view2 != null )
                                view2.setVisibility( View.GONE );
                            if( textView != null )
                                textView.setVisibility( View.GONE );
                        }

                        view = trackInfoView.findViewById( R.id.description_heading );
                        view2 = trackInfoView.findViewById( R.id.description_line );
                        textView = trackInfoView.findViewById( R.id.description_text );

                        if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                        {
                            if( view != null )
                                view.setVisibility( View.VISIBLE );
                            if( view2 != null )
                                view2.setVisibility( View.VISIBLE );
                            if( textView != null )
                            {
                                textView.setText( trackInfoDescription );
                                textView.setVisibility( View.VISIBLE );

                                // The scroll restore is posted so it runs after the dialog has
                                // laid out the description.
                                final ScrollView scrollView = trackInfoView.findViewById( R.id.scrollview );
                                if( scrollView != null )
                                {
                                    // trackInfoScrollY is read when the runnable runs, not when it
                                    // is posted.
                                    scrollView.post( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo( 0, trackInfoScrollY );
                                        }
                                    } );
                                }
                            }
                        }
                        else
                        {
                            if( view != null )
                                view.setVisibility( View.GONE );
                            if( view2 != null )
                                view2.setVisibility( View.GONE );
                            if( textView != null )
                                textView.setVisibility( View.GONE );
                        }
                    }
                }
                break;
            case 3:
                // Dialog 3 needs gettingTrackInfo. Without it, the else branch removes the dialog
                // and shows an error toast.
                if( gettingTrackInfo != null )
                {
                    final AudioItem item = gettingTrackInfo;

                    // Live streams are queried with a StreamInfoTask on their URI.
                    if( item.type.isLiveStream() )
                    {
                        // Addresses that failed before are not queried again
                        if( isNewHtml( item.uri ) )
                        {
                            gettingTrackInfo = item;
                            trackInfoAudioCallback callback = new trackInfoAudioCallback( item );
                            StreamInfoTask task = new StreamInfoTask( callback );
                            trackInfoTask = task;
                            task.execute( new String[]{ item.uri } );
                        }
                        else
                        {
                            // An address that failed last time opens the info dialog directly with
                            // the item's own fields.
                            showTrackInfo( item, DownloadResult.empty() );
                        }
                    }
                    else
                    {
                        gettingTrackInfo = item;
                        trackInfoAudioCallback callback = new trackInfoAudioCallback( item );

                        // Asset items open a file descriptor from the APK assets. Other items pass
                        // their URI to a FileInfoTask.
                        if( item.isAsset() )
                        {
                            AssetInfoTask task = new AssetInfoTask( callback );
                            trackInfoTask = task;
                            try
                            {
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                // Example: folder "music" and URI "a.mp3" give the asset name
                                // "music/a.mp3". A null or empty folder leaves the URI alone.
                                if( folder != null && !"".equals( folder ) )
                                    fileName = folder + "/" + fileName;

                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor. The catch then clears the fetch state.
                                task.execute( new AssetFileDescriptor[]{ getAssets().openFd( fileName ) } );
                            }
                            catch( IOException e )
                            {
                                e.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfo = null;

                                // The removal is posted rather than called directly, so it runs
                                // after onPrepareDialog returns.
                                if( handler != null )
                                    handler.post( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog( 3 );
                                        }
                                    } );
                            }
                        }
                        else
                        {
                            FileInfoTask task = new FileInfoTask( callback );
                            trackInfoTask = task;
                            task.execute( new String[]{ item.uri } );
                        }
                    }
                }
                else
                {
                    // With no item to fetch, the dialog is removed and an error toast is shown,
                    // both after this method returns.
                    if( handler != null )
                    {
                        handler.post( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog( 3 );
                                Toast.makeText( Audio487751.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        } );
                    }
                }
                break;
        }
    }

    /**
     * Ends a fetch and opens the info dialog. The fields are cleared at once, and the text
     * building and dialog changes run in a posted runnable.
     */
    void showTrackInfo( final AudioItem item, final DownloadResult result )
    {
        // Clearing these first means a save before the post runs does not resume a finished fetch.
        trackInfoTask = null;
        gettingTrackInfo = null;

        // All dialog work happens inside the posted runnable.
        if( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( 3 );

                    String title;
                    String station;

                    // A null or empty result gives the item title and a blank station section,
                    // which hides that section.
                    if( result != null && result != DownloadResult.empty() )
                    {
                        String lineSep = System.getProperty( "line.separator" );

                        // Example: item title "Radio X" with stream title "Song" gives "Radio X",
                        // a blank line, then "Song". An empty stream title leaves just "Radio X".
                        title = result.getStreamTitle().length() > 0 ? item.title + lineSep + lineSep + result.getStreamTitle() : item.title;

                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum, and bitrate.
                        station = getString( result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + lineSep +
                                getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners ) + lineSep +
                                getString( R.string.metadata_peak_listeners, result.peakListeners ) + lineSep +
                                getString( R.string.metadata_max_listeners, result.maxListeners ) + lineSep +
                                getString( R.string.metadata_bitrate, result.bitrate );
                    }
                    else
                    {
                        title = item.title;
                        station = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = station;
                    // Artist, album and year are blanked, so those sections are hidden. The
                    // description comes from the item and the scroll returns to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which shows the fields written just
                    // above.
                    showDialog( 2 );

                    isNewHtml( item.uri );
                }
            } );
        }
    }

    /**
     * false for a null URI and for the single remembered failure. Example: if A fails and then B
     * fails, A counts as new again.
     */
    private boolean isNewHtml( final String html )
    {
        return html != null && !html.equals( lastBadHtml );
    }

    /**
     * Maps a cache file name to a path through the cache service and checks that the file exists.
     * It is false when the service is unbound or the name is null or empty.
     */
    private boolean isCachedFilePresent( String filePath )
    {
        return audioCacheService != null && filePath != null && filePath.length() > 0 && new File( audioCacheService.getFilePath( filePath ) ).exists();
    }

    /**
     * Refreshes the playlist adapter without reloading the list.
     * Starts the pending track if the service is stopped.
     */
    private void refreshAdapter()
    {
        if( recyclerView == null )
            return;

        // The adapter is created once, with this activity as its click and menu source. Later
        // calls only swap in the current playlist.
        if( recyclerView.getAdapter() == null )
            recyclerView.setAdapter( new TrackListAdapter( this, this, this, playlist, R.layout.audio_list_row_audio487751 ) );
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if( adapter != null )
                adapter.setPlaylist( playlist );
        }

        // Each refresh scrolls back to the row saved in onPause.
        restoreListPosition();

        // Without a bound service, both autoplay requests are left in place for
        // onServiceConnected.
        if( playlist != null && audioService != null )
        {
            if( autoPlayTrackIndex >= 0 )
            {
                final boolean sameList = playlist.isSameAs( audioService.getPlaylist() );

                // && binds tighter than ||. Playback starts when the service is stopped, or when it
                // is paused on a different list; paused on this same list starts nothing.
                boolean playingList = audioService.isStopped() || audioService.isPaused() && !sameList;

                if( playingList )
                    playTrackAt( autoPlayTrackIndex );

                // The requested index is consumed even when playback was not started.
                autoPlayTrackIndex = -1;
            }
            else if( autoPlayFirst )
            {
                final boolean sameList = playlist.isSameAs( audioService.getPlaylist() );

                boolean playingList = audioService.isStopped() || audioService.isPaused() && !sameList;

                if( playingList )
                    playTrackAt( 0 );
            }

            // Cleared only on this bound path, so an unbound screen keeps the request.
            autoPlayFirst = false;
        }
    }

    /**
     * Hands a replacement list to the service without losing its current track. The service's
     * current index is used as is when it still points at the playing item; otherwise the item is
     * searched in the new list, first by identity and then by URI.
     */
    private void updateServicePlaylist( Playlist newPlaylist )
    {
        if( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null )
            {
                Playlist.prepare();

                // When the service's list matches `playlist`, its index is not carried over, and
                // only the player state is copied.
                if( !servicePlaylist.matches( (Object) playlist ) )
                {
                    // A service list that is not the same as the new one keeps playing, and the
                    // method returns without calling setPlaylist.
                    if( !servicePlaylist.isSameAs( newPlaylist ) )
                        return;

                    // Example: the service list's index 3 holds the playing item, so index 3 is
                    // set on the new list. If it does not hold it, and the item is at 5 in the new
                    // list, 5 is set.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if( trackIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if( currentItem != null )
                        {
                            // -1 from indexOf falls through to indexOfUri, so a re-created item
                            // with the same URI is still found.
                            trackIndex = newPlaylist.indexOf( currentItem );
                            if( trackIndex == -1 )
                                trackIndex = newPlaylist.indexOfUri( currentItem.uri );
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index that is invalid for the new list, including -1, leaves its current
                    // index unchanged.
                    if( newPlaylist.isValidIndex( trackIndex ) )
                        newPlaylist.setCurrentIndex( trackIndex );
                }

                // Copies the service's state, so the list reports playing, paused or stopped
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }

            // Any non-null list reaches this line when the service has no list.
            audioService.setPlaylist( newPlaylist );
            audioService.retryCount = 0;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the first fully visible row so refreshAdapter can scroll back to it.
        saveListState();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change before the base class keeps its instance.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private SharedPreferences getAudioPreferences()
    {
        // A fixed private preferences file holding REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences( "com.zalvorio.musikdj2019.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * The saved mode comes first. getSavedRepeatMode defaults to OFF when the key is missing, so
     * the fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        // The fallback order is the screen's list, then the service, then OFF.
        if( repeatMode == null )
        {
            if( playlist != null )
                repeatMode = playlist.repeatMode;
            else if( audioService != null )
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if( shuffleMode == null )
        {
            if( playlist != null )
                shuffleMode = playlist.shuffleMode;
            else if( audioService != null )
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if( prefs != null )
        {
            String repeatModeName = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf( repeatModeName );
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if( prefs != null )
        {
            String shuffleModeName = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
            shuffleMode = Playlist.ShuffleMode.valueOf( shuffleModeName );
        }
        return shuffleMode;
    }

    /**
     * Uses the activity-private preferences, not the shared audio preferences file. A missing
     * entry scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if( prefs != null )
        {
            int itemIndex = prefs.getInt( "listIndex", 0 );
            if( layoutManager != null )
                layoutManager.scrollToPosition( itemIndex );
        }
    }

    /**
     * Saves list position and selected item.
     */
    private void saveListState()
    {
        if( layoutManager == null )
            return;

        // NO_POSITION, when no row is fully visible, is stored as 0.
        int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if( itemIndex == RecyclerView.NO_POSITION )
            itemIndex = 0;

        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if( prefs != null )
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if( prefsEditor != null )
            {
                prefsEditor.putInt( "listIndex", itemIndex );

                if( playlist != null )
                {
                    // The list's player state and current index are stored too. playerState must
                    // be non-null for name().
                    prefsEditor.putString( "playerState", playlist.playerState.name() );
                    prefsEditor.putInt( "currentTrack", playlist.getCurrentIndex() );
                }

                // commit writes synchronously before onPause or the refresh action continues.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Zeroes the bar and shows 0:00, looking the bar up if the field was cleared.
     */
    private void resetSeekBar()
    {
        if( seekBar == null )
            seekBar = findViewById( R.id.seekbar );
        if( seekBar != null )
            seekBar.setProgress( 0 );
        setCurrentTimeText( "0:00" );
    }

    /**
     * True only while bound and holding a list, and only when the service's list is the same as
     * this screen's. Whether audio is actually sounding does not matter.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        if( audioService != null )
        {
            if( playlist == null )
                return false;

            return playlist.isSameAs( audioService.getPlaylist() );
        }

        return false;
    }

    /**
     * Checks the radio entries that match the current modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem menuItem;
        SubMenu subMenu;

        // Shuffle
        menuItem = menu.findItem( R.id.shuffle_mode );
        if( menuItem != null )
        {
            subMenu = menuItem.getSubMenu();
            if( subMenu != null )
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Any mode other than SEQUENTIAL checks the "on" entry.
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem( itemId );
                if( menuItem != null )
                    menuItem.setChecked( true );
            }
        }

        // Repeat
        menuItem = menu.findItem( R.id.repeat_mode );
        if( menuItem != null )
        {
            subMenu = menuItem.getSubMenu();
            if( subMenu != null )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId;
                switch( repeatMode )
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem( itemId );
                if( menuItem != null )
                    menuItem.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * From API 23 on, writing system settings needs the special grant that
     * Settings.System.canWrite reports. Earlier versions grant it at install.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            canWrite = Settings.System.canWrite( this );
        else
            canWrite = true;

        return canWrite;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    /**
     * An absent telephony manager counts as a phone. Otherwise a phone type of NONE means no
     * telephony, which hides the ringtone entry and refuses ringtone requests.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        return telephonyManager == null || ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    // Sound types: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private String getSoundTypeName( int type )
    {
        int sound_type_name_resId;
        switch( type )
        {
            case 1:
                sound_type_name_resId = R.string.ringtone;
                break;
            case 2:
                sound_type_name_resId = R.string.notification_sound;
                break;
            case 4:
                sound_type_name_resId = R.string.alarm_sound;
                break;
            default:
                // Only 1, 2 and 4 are valid. Callers map request code 3 to type 4 before calling.
                throw new IllegalArgumentException( "Invalid type: " + type );
        }

        String sound_type_name = getString( sound_type_name_resId );
        return sound_type_name;
    }

    /**
     * Checks the conditions in order and shows a toast for the first one that fails: storage
     * mounted, list present, index valid, not a live stream, telephony present for ringtones. Only
     * then is the service started.
     */
    private void startSetRingtoneService( int itemIndex, int type )
    {
        if( !isExternalStorageMounted() )
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
            return;
        }

        if( playlist == null )
        {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex( itemIndex ) ? playlist.getItem( itemIndex ) : null;

        if( audioItem == null )
        {
            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            return;
        }

        if( audioItem.type.isLiveStream() )
        {
            Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
            return;
        }

        // Notification and alarm sounds are allowed without telephony; only ringtones need it.
        if( !hasTelephony() && type == 1 )
        {
            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
            return;
        }

        // The service receives the item, the playlist's folder and the sound type.
        Intent serviceIntent = new Intent( this, SetRingtoneService.class );
        serviceIntent.putExtra( "com.zalvorio.musikdj2019.SetRingtoneService.AUDIO_ITEM", audioItem );
        serviceIntent.putExtra( "com.zalvorio.musikdj2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder );

        serviceIntent.putExtra( "com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_TYPE", type );

        startService( serviceIntent );
    }

    /**
     * Stores the pending request, then asks the user to allow writing system settings. OK opens
     * the system screen for this package with request code 50, and onActivityResult resumes from
     * there. Cancel and back clear the pending request.
     */
    private void showWriteSettingsDialog( int requestCode, int trackIndex )
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                switch( which )
                {
                    case Dialog.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        writeSettingsIntent.setData( Uri.parse( "package:com.zalvorio.musikdj2019" ) );
                        startActivityForResult( writeSettingsIntent, 50 );
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialog )
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        } );
    }

    // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setRingtoneWithPermission( int requestCode, int trackIndex )
    {
        // Pending values are stored first, because both the rationale dialog and
        // onRequestPermissionsResult read them later.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        boolean permissionGranted = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED;

        if( !permissionGranted )
        {
            // The rationale dialog appears only when the platform says to show one. Otherwise the
            // system prompt comes at once, with the request code carried through.
            if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showPermissionDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch( which )
                        {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions( Audio487751.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode );
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                } );
            }
            else
            {
                ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            }
        }
        else
        {
            // With storage already granted, the service starts at once. Request code 3 maps to
            // sound type 4, and the pending state is cleared.
            switch( requestCode )
            {
                case 1:
                    startSetRingtoneService( trackIndex, 1 );
                    break;
                case 2:
                    startSetRingtoneService( trackIndex, 2 );
                    break;
                case 3:
                    startSetRingtoneService( trackIndex, 4 );
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the `which` argument. A dismissal
     * reaches the cancel listener instead.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );

        // The positive and negative buttons share the listener.
        builder.setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener );

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Finishes a storage permission request for ringtone codes 1 to 3. Other codes go to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch( requestCode )
        {
            case 1:
                // An empty result array, as from an interrupted request, counts as denied.
                if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    startSetRingtoneService( pendingTrackIndex, 1 );
                break;
            case 2:
                if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    startSetRingtoneService( pendingTrackIndex, 2 );
                break;
            case 3:
                if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    startSetRingtoneService( pendingTrackIndex, 4 );
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // The pending request is cleared after every result, granted or not.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Inflates the options menu, then adjusts the share and refresh items from the screen's flags.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.audio_list_options_menu, menu );

        MenuItem shareItem;
        // With shareInActionBar set, the share item is always shown in the action bar with its
        // icon. Otherwise it is removed.
        if( shareInActionBar )
        {
            shareItem = menu.findItem( R.id.share );
            if( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // The refresh item exists only for expandable lists. A spinner requested earlier starts
        // now that the item can be found.
        if( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );

            if( progressStartPending )
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        // Hands off to the base class's three-argument overload with its last flag false.
        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }

    /**
     * Reloads the content ad into the same container as onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    /**
     * Request code 50 is the return from the write-settings screen that showWriteSettingsDialog
     * opened.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Returning from the write settings screen
        if( requestCode == 50 )
        {
            // If the grant is now present and a ringtone request is still pending, the chain
            // continues at the storage permission step. A missing grant clears the request.
            if( canWriteSettings() )
            {
                // Both pending values must be set, because a cleared request carries -1 in each.
                if( permissionRequestCode != -1 && pendingTrackIndex != -1 )
                    setRingtoneWithPermission( permissionRequestCode, pendingTrackIndex );
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Returns true when handled here, otherwise whatever super returns. Shuffle entries set
     * handled to false after acting, so they also reach super.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();
        boolean handled = true;

        switch( id )
        {
            case R.id.goto_current_track:

                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();

                break;

            case R.id.stop:

                // Stop is sent as the service's own stop action by intent.
                if( audioService != null )
                {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                }

                break;

            case R.id.refresh:

                // The list position is saved before expanding, so the refreshed list can scroll
                // back to it.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:

                // The "on" item gives SHUFFLE and the "off" item gives SEQUENTIAL. No toast is
                // shown for menu changes.
                Playlist.ShuffleMode shuffleMode = id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode( shuffleMode, null );

                handled = false;

                break;

            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_off:

                // Repeat changes need a list. Without one, the item goes to super.
                if( playlist != null )
                {
                    Playlist.RepeatMode repeatMode;
                    switch( id )
                    {
                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        case R.id.repeat_mode_off:
                        default:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;
                    }

                    setRepeatMode( repeatMode, null );
                }
                else
                {
                    handled = false;
                }

                break;

            case R.id.share: {
                String nowPlayingText = "";

                // A service with a track supplies the text, even when it plays another list. Its
                // no-track text is not used, and a stream item adds its URI.
                if( audioService != null && audioService.hasTrack() )
                {
                    String title = audioService.getNowPlayingText();

                    if( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
                        nowPlayingText = getString( R.string.listening_to, title );

                    AudioItem currentItem = audioService.getCurrentItem();
                    if( currentItem != null && currentItem.isStream() )
                    {
                        if( nowPlayingText.length() > 0 )
                            nowPlayingText += " ";

                        nowPlayingText += currentItem.uri;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    // Without a track in the service, the text is built from this list's current
                    // item, if it has one.
                    nowPlayingText = buildNowPlayingText( playlist.getCurrentItem() );
                }

                // An empty text falls back to the template filled with the name from
                // ThemeColors.getName.
                if( nowPlayingText.length() == 0 )
                    nowPlayingText = getString( R.string.listening_to, ThemeColors.getName( this, fallbackStringResId ) );

                // Sent as plain text through the system share chooser flow.
                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );

                startActivity( shareIntent );
                break;
            }

            default:
                handled = false;

                break;

        }

        return handled || super.onOptionsItemSelected( item );
    }

    /**
     * Dispatches the control bar buttons by view id.
     */
    @Override
    public void onClick( View view )
    {
        if( view != null )
        {
            int id = view.getId();
            if( id == R.id.play )
            {
                // Play does nothing until the service is bound.
                if( audioService != null )
                {
                    // Play hands this screen's list to the service, so pressing it takes over from
                    // any other list. The track index is the list's current index, or 0 without a
                    // list.
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    playIntent.putExtra( "com.zalvorio.musikdj2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    playIntent.putExtra( "com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0 );
                    startService( playIntent );

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if( id == R.id.pause )
            {
                if( audioService != null )
                {
                    Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( pauseIntent );
                }
            }
            else if( id == R.id.stop )
            {
                if( audioService != null )
                {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                }
            }
            else if( id == R.id.prev )
            {
                // When the service holds this list, it handles the skip. Otherwise only the list's
                // cursor moves, and the rows are redrawn without playing anything.
                if( isCurrentPlaylistPlaying() )
                {
                    Intent serviceIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( serviceIntent );
                }
                else
                {
                    if( playlist != null )
                    {
                        // previous and next only move the cursor of the list object here.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if( id == R.id.next )
            {
                // The next button uses the same split as the previous button.
                if( isCurrentPlaylistPlaying() )
                {
                    Intent serviceIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( serviceIntent );
                }
                else
                {
                    if( playlist != null )
                    {
                        // MANUAL tells the list the advance came from the user.
                        playlist.next( Playlist.AdvanceReason.MANUAL );

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if( id == R.id.indicator_shuffle )
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
                    setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                else
                    setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
            else if( id == R.id.indicator_repeat )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch( repeatMode )
                {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Starts playback of one row: it selects the index, gives the service the list, and sends a
     * PLAY intent with that index. Nothing is sent without a bound service or an adapter item at
     * that index.
     */
    private void playTrackAt( int itemIndex )
    {
        // The index is set even when playback cannot start, so the row stays selected.
        if( playlist != null )
            playlist.setCurrentIndex( itemIndex );

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

        // recyclerView must already exist here; its adapter supplies the item check.
        AudioItem curTrack = adapter != null ? (AudioItem) adapter.getItem( itemIndex ) : null;
        if( curTrack != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.retryCount = 0;
            audioService.setAutoPlay( false );

            Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            playIntent.putExtra( "com.zalvorio.musikdj2019.extra.TRACK_INDEX", itemIndex );
            startService( playIntent );

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // A bound screen refreshes at once. An unbound one binds with the play intent, and
            // onServiceConnected refreshes later.
            if( serviceBound )
            {
                refreshPlaybackUi();
            }
            else
            {
                // Setting this flag keeps onStart from binding again while this bind is pending.
                bindingInProgress = true;
                bindService( playIntent, audioServiceConnection, BIND_AUTO_CREATE );
            }
        }
    }

    /**
     * Asks the playlist manager to write the current list to the shared JSON file.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent( "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.action.SAVE", null, this, Audio487751_PlaylistManager.class );
        serviceIntent.putExtra( "com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", "Audio487751_playlist.json" );

        // The list travels through the manager's static slot, not the intent, so it is set before
        // the service is started.
        Audio487751_PlaylistManager.setCurrentPlaylist( playlist );

        startService( serviceIntent );
    }

    /**
     * Row taps play the tapped row.
     */
    @Override
    public void onItemClick( int itemIndex )
    {
        // Negative indexes, such as no position, are ignored.
        if( itemIndex < 0 )
            return;

        playTrackAt( itemIndex );

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Records the title and shows it in the title view.
     */
    private void setTrackTitle( String title )
    {
        // statusText is updated even when the view is not found, so saved state keeps the title.
        statusText = title;

        if( trackTitleView == null )
            trackTitleView = findViewById( R.id.track_title );
        if( trackTitleView != null )
            trackTitleView.setText( title );
    }

    // Menu groups: 6 = track info, 1 = ringtone, 2 = notification sound, 3 = alarm sound, 4 = share
    @Override
    public void onCreateContextMenu( ContextMenu menu, int itemIndex )
    {
        AudioItem trackItem;

        // Entries are added only for a valid index. Each entry uses the track index as its item
        // id, so onContextItemSelected reads the index back from getItemId.
        if( playlist != null && playlist.isValidIndex( itemIndex ) )
        {
            trackItem = playlist.getItem( itemIndex );
            if( trackItem != null )
            {
                menu.setHeaderTitle( trackItem.title );
                // The track info entry appears only for a non-null item. A null item still gets
                // the other entries under a generic header.
                menu.add( 6, itemIndex, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // The ringtone entry also needs telephony. The other entries need only their enabled
            // flags.
            if( ringtoneEnabled && hasTelephony() )
                menu.add( 1, itemIndex, 0, R.string.audio_context_menu_ringtone );
            if( notificationSoundEnabled )
                menu.add( 2, itemIndex, 0, R.string.audio_context_menu_notification_sound );
            if( alarmSoundEnabled )
                menu.add( 3, itemIndex, 0, R.string.audio_context_menu_alarm_sound );
            if( shareEnabled )
                menu.add( 4, itemIndex, 0, R.string.audio_context_menu_share );
        }
    }

    /**
     * Routes a context entry by its group id, using the item id as the track index. Groups not
     * handled here go to super.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // An item id of -1 carries no track index, so the base class handles it.
        int trackIndex = item.getItemId();
        if( trackIndex == -1 )
            return super.onContextItemSelected( item );

        // Groups 1 to 4 and 6 come from onCreateContextMenu. Groups 11 to 19 control downloads and
        // playback of the track.
        switch( item.getGroupId() )
        {
            case 4:     // Share

                // Sharing builds the text for the chosen row, even when it is not playing.
                if( shareEnabled )
                {
                    Intent intent = null;

                    if( playlist != null )
                    {
                        AudioItem playlistItem = playlist.getItem( trackIndex );

                        if( playlistItem != null )
                        {
                            String nowPlayingText = buildNowPlayingText( playlistItem );

                            if( nowPlayingText.length() == 0 )
                                nowPlayingText = getString( R.string.listening_to, ThemeColors.getName( this, fallbackStringResId ) );

                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    if( intent != null )
                        startActivity( intent );
                }

                break;
            case 3:     // Alarm sound
                // Every sound type first needs the write-settings grant. Without it, the settings
                // dialog opens and keeps the request pending.
                if( alarmSoundEnabled )
                {
                    // Request code 3 stands for the alarm sound and is mapped to sound type 4
                    // later.
                    if( canWriteSettings() )
                        setRingtoneWithPermission( 3, trackIndex );
                    else
                        showWriteSettingsDialog( 3, trackIndex );
                }
                break;
            case 2:     // Notification sound
                if( notificationSoundEnabled )
                {
                    if( canWriteSettings() )
                        setRingtoneWithPermission( 2, trackIndex );
                    else
                        showWriteSettingsDialog( 2, trackIndex );
                }
                break;
            case 1:     // Ringtone
                if( ringtoneEnabled )
                {
                    if( canWriteSettings() )
                        setRingtoneWithPermission( 1, trackIndex );
                    else
                        showWriteSettingsDialog( 1, trackIndex );
                }
                break;
            case 16:    // Pause
                // Pause and stop act only on the current track of this list in the service. Other
                // rows are ignored.
                if( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) )
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay( false );
                    Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( pauseIntent );
                }
                break;
            case 17:    // Stop
                if( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) )
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay( false );
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                }
                break;
            case 18:    // Back to the beginning of the track
                if( audioService != null && playlist != null )
                {
                    // changed decides whether the rows are redrawn.
                    boolean changed = false;

                    // On the playing row, the service seeks to 0 and the item's cached size is
                    // reset. On any other row, only the cached size is reset, and only when the
                    // cache service is bound.
                    if( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) )
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay( false );
                        audioService.seekTo( 0 );

                        if( audioCacheService != null )
                            audioCacheService.setItemSize( playlist.getUri( trackIndex ), 0 );

                        changed = true;
                    }
                    else if( audioCacheService != null )
                    {
                        // playlist.getUri gives the URI for the chosen index.
                        audioCacheService.setItemSize( playlist.getUri( trackIndex ), 0 );
                        changed = true;
                    }

                    if( changed )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Groups 14 and 15 both start playback of the row.
            case 14:
            case 15:    // Play
                playTrackAt( trackIndex );

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 11:    // Download, then play

                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( trackIndex );

                    // Download then play applies only to downloadable items that are not live
                    // streams. Other items are ignored silently.
                    if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                    {
                        // A fresh id is the request code of the autostart PendingIntent. A second
                        // IdGenerator.next() call below gives the load intent its own code, so the
                        // two PendingIntents stay distinct.
                        int downloadNotificationId = IdGenerator.next();

                        Playlist thePlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent intent = new Intent( "com.zalvorio.musikdj2019.audio.action.PLAY", null, this, AudioService.class );
                        intent.putExtra( "com.zalvorio.musikdj2019.extra.TRACK_INDEX", trackIndex );
                        intent.putExtra( "com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0 );

                        // The playlist id, the manager key prefix and an optional title let the
                        // service identify the list when the autostart fires.
                        if( thePlaylist != null )
                            intent.putExtra( "com.zalvorio.musikdj2019.extra.PLAYLIST_ID", thePlaylist.id );

                        intent.putExtra( "com.zalvorio.musikdj2019.extra.PLAYLIST_MANAGER_PREFIX", Audio487751_PlaylistManager.getKeyPrefix() );

                        if( trackTitle != null && !trackTitle.isEmpty() )
                            intent.putExtra( "com.zalvorio.musikdj2019.extra.TITLE", trackTitle );

                        // The wrapped load intent lets the audio service reload the saved list
                        // file itself.
                        Intent playlistLoadIntent = Audio487751_PlaylistManager.createLoadIntent( this, "Audio487751_playlist.json" );

                        // The load request is wrapped in its own PendingIntent.
                        intent.putExtra( "com.zalvorio.musikdj2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this,
                                IdGenerator.next(), playlistLoadIntent, 0 ) );

                        // The cache service fires this PendingIntent after the download, which
                        // starts playback of the track.
                        PendingIntent autostartIntent = PendingIntent.getService( this, downloadNotificationId, intent, 0 );

                        if( autostartIntent != null )
                        {
                            // A bound cache service downloads directly with the autostart
                            // attached. Otherwise the same request goes out as a DOWNLOAD intent
                            // with the AUTOPLAY flag.
                            if( audioCacheService != null )
                            {
                                audioCacheService.download( audioItem.uri, false, true, autostartIntent );
                            }
                            else
                            {
                                // The application context is used for the intent, not the
                                // activity.
                                Intent cacheServiceIntent = new Intent( "com.zalvorio.musikdj2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                cacheServiceIntent.putExtra( "com.zalvorio.musikdj2019.extra.FROM_URI", audioItem.uri );
                                cacheServiceIntent.putExtra( "com.zalvorio.musikdj2019.extra.AUTOPLAY", true );
                                cacheServiceIntent.putExtra( "com.zalvorio.musikdj2019.extra.AUTOPLAY_INTENT", autostartIntent );

                                startService( cacheServiceIntent );
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }
                    }
                }

                break;

            case 12:    // Download

                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( trackIndex );

                    // A plain download uses the same eligibility test, without autoplay.
                    if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                    {
                        // Without a bound cache service the request goes by intent. With one,
                        // startDownload is called directly.
                        if( audioCacheService == null )
                        {
                            Intent cacheServiceIntent = new Intent( "com.zalvorio.musikdj2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            cacheServiceIntent.putExtra( "com.zalvorio.musikdj2019.extra.FROM_URI", audioItem.uri );
                            cacheServiceIntent.putExtra( "com.zalvorio.musikdj2019.extra.AUTOPLAY", false );

                            startService( cacheServiceIntent );
                        }
                        else
                        {
                            audioCacheService.startDownload( audioItem.uri );
                        }
                    }
                }

                break;

            case 13:    // Cancel download

                // Cancel needs a bound cache service. Unbound, the entry has no effect.
                if( playlist != null && audioCacheService != null )
                {
                    AudioItem audioItem = playlist.getItem( trackIndex );

                    if( audioItem != null )
                        audioCacheService.cancelDownload( audioItem.uri );
                }

                break;

            case 19:    // Delete cached file

                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( trackIndex );

                    if( audioItem != null )
                    {
                        // Deleting follows the same split between a DELETE intent and a direct
                        // call.
                        if( audioCacheService == null )
                        {
                            Intent cacheServiceIntent = new Intent( "com.zalvorio.musikdj2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            cacheServiceIntent.putExtra( "com.zalvorio.musikdj2019.extra.FROM_URI", audioItem.uri );

                            startService( cacheServiceIntent );
                        }
                        else
                        {
                            audioCacheService.deleteCached( audioItem.uri );
                        }
                    }
                }

                break;

            case 6:   // Track info

                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( trackIndex );
                    if( audioItem != null )
                    {
                        // The item is stored first, because onPrepareDialog for dialog 3 reads it
                        // to pick and start the info task.
                        gettingTrackInfo = audioItem;
                        // Shows the progress dialog; its preparation starts the fetch.
                        showDialog( 3 );
                    }
                }

                break;

            default:
                return super.onContextItemSelected( item );
        }

        return true;
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Binds both services and registers the three receivers, each once per visible session, then
     * draws the controls from whatever state is known.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Read before binding; the bind below still passes player type 0.
        playerType = PodcastPreferences.getPlayerType( this );

        // The guard stops a second bind while a connection is pending or live.
        if( !serviceBound && !bindingInProgress )
        {
            // Set before bindService returns, so a re-entrant onStart sees the bind as pending.
            bindingInProgress = true;

            // The service can be started even if the playlist has not yet loaded
            Intent serviceIntent = new Intent( "com.zalvorio.musikdj2019.audio.action.START", null, this, AudioService.class );
            serviceIntent.putExtra( "com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0 );

            bindService( serviceIntent, audioServiceConnection, BIND_AUTO_CREATE );
            // The cache service is bound in the same block, so both bindings share one guard.
            bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, BIND_AUTO_CREATE );
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field.
        if( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.zalvorio.musikdj2019.broadcast.STATE_CHANGED" );
            filter.addAction( "com.zalvorio.musikdj2019.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.zalvorio.musikdj2019.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.zalvorio.musikdj2019.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.zalvorio.musikdj2019.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
        }

        if( setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.zalvorio.musikdj2019.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null )
                localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
        }

        if( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
        }

        // Until onServiceConnected runs, this shows the idle state: bar disabled, 0:00 and the
        // no-track title.
        refreshPlaybackUi();
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The idle branch applies
     * when no service is bound or it plays another list.
     */
    private void refreshPlaybackUi()
    {
        // The bar is looked up on every call, because onStop nulls the field.
        seekBar = findViewById( R.id.seekbar );
        if( seekBar != null )
        {
            // In the idle branch, rows are also redrawn so none stays marked as playing.
            if( audioService == null || !isCurrentPlaylistPlaying() )
            {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );

                setCurrentTimeText( "0:00" );
                setTotalTimeText( "0:00" );

                // The title is reset to the no-track text, and blinking stops.
                setTrackTitle( getString( R.string.no_track ) );
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled( true );

                // Without a track, the bar stays enabled at 0 and the times are not touched.
                if( audioService.hasTrack() )
                {
                    // The bar's maximum is the duration, so progress and seekTo share its units.
                    seekBar.setMax( audioService.getDuration() );

                    // The service's title replaces only a missing, empty or no-track title. An
                    // error message set by a broadcast survives the refresh.
                    if( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
                        setTrackTitle( audioService.getNowPlayingText() );

                    int seekPosition;
                    String currentTime;

                    // Update seek position and time spent
                    seekPosition = audioService.getCurrentPosition();
                    // A position of -1 shows as 0 and 0:00.
                    if( seekPosition != -1 )
                    {
                        seekBar.setProgress( seekPosition );
                        currentTime = TimeFormatter.format( seekPosition );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        currentTime = "0:00";
                    }
                    setCurrentTimeText( currentTime );

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    String totalTime = duration != -1 ? TimeFormatter.format( duration ) : "0:00";
                    setTotalTimeText( totalTime );

                    // Starts the one-second poller only during playback.
                    if( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000L );
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // The listener is installed again on every refresh, replacing the one before.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        if( fromUser && audioService != null )
                        {
                            // Dragging seeks only when the service plays this list. The time label
                            // still follows the thumb for any user change.
                            if( isCurrentPlaylistPlaying() )
                                audioService.seekTo( progress );

                            // The time label follows the dragged progress value.
                            setCurrentTimeText( TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );

                // The buttons follow the service's playing flag, adjusted by
                // updatePlayPauseButtons.
                updatePlayPauseButtons( audioService.isPlaying() );
            }
        }
    }

    /**
     * Undoes onStart: it saves an expandable list, cancels the cache task, unbinds, unregisters
     * the receivers and forgets cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if( playlistIsExpandable && !Audio487751_PlaylistManager.isSavingOrExpanding( this ) )
            savePlaylist();

        if( cacheUpdateTask != null )
        {
            // Cancelled with interruption, and the field is cleared so onPostExecute finds it
            // cancelled.
            cacheUpdateTask.cancel( true );
            cacheUpdateTask = null;
        }

        // Both connections are unbound in this block, and both binding flags reset.
        if( serviceBound )
        {
            unbindService( audioServiceConnection );
            unbindService( cacheServiceConnection );
            serviceBound = false;
            bindingInProgress = false;
        }

        // Each receiver field is nulled after unregistering, so the next onStart registers afresh.
        if( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if( setRingtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if( playlistManagerReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // The seek bar and title views are looked up again in the next session.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressStartPending.
        stopRefreshAnimation();
    }

    /**
     * Cancels any info fetch and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        if( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        // Later callbacks see no service once this reference is gone.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Writes the dialog, title and flag state under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // An interrupted fetch is saved so onCreate can resume it.
        if( gettingTrackInfo != null )
            outState.putParcelable( "GettingTrackInfo", gettingTrackInfo );

        // This key must match the one onCreate reads.
        outState.putString( "LastBad7Html", lastBadHtml );

        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is captured from the live view only while the dialog is shown.
        // Otherwise the key is left out and onCreate restores 0.
        if( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );

            if( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        // Saves the pending spinner and the menu and expansion flags.
        outState.putBoolean( "StartProgressWhenActionReady", progressStartPending );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistIsExpandable );

        outState.putString( "StatusText", statusText );
    }

    /**
     * For expandable lists, refreshes the ad and brings the list up to date on return.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Fixed lists built from resources need no reload.
        if( playlistIsExpandable )
        {
            AdManager.refresh();

            PlaylistStatus status = Audio487751_PlaylistManager.getStatus( this );

            // An EXPANDED status expands again. A SAVED status loads the stored file.
            if( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if( status == PlaylistStatus.SAVED )
            {
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, the same one-day age limit onCreate uses.
                loadPlaylist( 1000L * 60 * 60 * 24 );
            }
        }
    }

    /**
     * Asks the manager to build the list from the four resource arrays, save it, and broadcast
     * PLAYLIST_EXPANDED or ERROR. The refresh spinner starts at once.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent( "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio487751_PlaylistManager.class );

        // An empty list carrying the name, modes and id is put in the manager's static slot before
        // the service starts.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.name = "Audio487751/playlist_5";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The manager receives the seed list through this call, not through the intent.
        Audio487751_PlaylistManager.setCurrentPlaylist( builder.build() );

        serviceIntent.putExtra( "com.zalvorio.musikdj2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487751_track_files );
        serviceIntent.putExtra( "com.zalvorio.musikdj2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487751_track_titles );
        serviceIntent.putExtra( "com.zalvorio.musikdj2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487751_track_descriptions );
        serviceIntent.putExtra( "com.zalvorio.musikdj2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487751_track_types );

        serviceIntent.putExtra( "com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", "Audio487751_playlist.json" );

        // Asks the manager to write the expanded list, which is why the EXPANDED branch does not
        // save.
        serviceIntent.putExtra( "com.zalvorio.musikdj2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( serviceIntent );

        // The spinner is stopped by the EXPANDED broadcast or by an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved list, passing the max age. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist( final long maxAgeMillis )
    {
        Intent serviceIntent = new Intent( "com.zalvorio.musikdj2019.Audio487751.PlaylistManager.action.LOAD", null, this, Audio487751_PlaylistManager.class );

        serviceIntent.putExtra( "com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", "Audio487751_playlist.json" );

        // The age limit is passed through as given. onCreate sends one day or 0.
        serviceIntent.putExtra( "com.zalvorio.musikdj2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );

        startService( serviceIntent );
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, then saves it and optionally
     * shows a toast.
     */
    private void setPlaylistMode( Playlist.ShuffleMode shuffleMode, String dialogText )
    {
        if( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;

            // Switching to SHUFFLE reorders this list at once. SEQUENTIAL sets only the mode.
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist serviceTrackList = null;
        if( audioService != null )
            serviceTrackList = audioService.getPlaylist();
        // The service's list receives the mode too. It is shuffled only when it does not match
        // this screen's list.
        if( serviceTrackList != null )
        {
            serviceTrackList.shuffleMode = shuffleMode;

            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                // Without a list here, the service's list counts as different and is shuffled.
                boolean playlistsDifferent = true;
                if( playlist != null )
                    playlistsDifferent = !serviceTrackList.matches( playlist );

                if( playlistsDifferent )
                    serviceTrackList.shuffle();
            }
        }

        // The indicator updates even when neither list exists.
        updateShuffleIndicator( shuffleMode );

        // Save shuffle mode

        SharedPreferences prefs = getAudioPreferences();
        if( prefs != null )
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if( prefsEditor != null )
            {
                // Saved under PLAYLIST_MODE, the key getSavedShuffleMode reads.
                prefsEditor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                prefsEditor.commit();
            }
        }

        // Show new mode if requested

        if( dialogText != null && dialogText.length() > 0 )
            showToast( dialogText );
    }

    /**
     * Displays given message with the toast object or new toast if necessary.
     * Will not display anything if message is null or empty.
     */
    private void showToast( String message )
    {
        if( message != null && message.length() > 0 )
        {
            // The toast is created once with empty text and reused for later messages.
            if( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

            if( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Sets the repeat icon and tint for a mode: the plain repeat icon with the secondary color for
     * OFF, the plain icon with the accent for ALL_TRACKS, and the repeat-one icon with the accent
     * for ONE_TRACK.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
    {
        ImageView indicatorRepeat = findViewById( R.id.indicator_repeat );
        if( indicatorRepeat != null )
        {
            switch( repeatMode )
            {
                case OFF:
                    indicatorRepeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicatorRepeat.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                // The SRC_IN call comes last, so the accent is the filter left in effect.
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicatorRepeat.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    indicatorRepeat.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;
                // Only ONE_TRACK switches to the repeat-one drawable.
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    indicatorRepeat.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    indicatorRepeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicatorRepeat.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Tints the shuffle button by mode. SEQUENTIAL and unknown modes reset the drawable and use
     * the secondary color.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
    {
        ImageButton indicatorShuffle = findViewById( R.id.indicator_shuffle );

        if( indicatorShuffle != null )
        {
            switch( shuffleMode )
            {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    indicatorShuffle.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                // SHUFFLE keeps the current drawable and only applies the accent.
                case SHUFFLE:
                    indicatorShuffle.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    indicatorShuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    indicatorShuffle.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the list, updates the indicator, saves the mode,
     * and shows the message if one is given.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
    {
        // The service receives the mode whether or not it plays this list.
        if( audioService != null )
            audioService.setRepeatMode( repeatMode );

        if( playlist != null )
            playlist.repeatMode = repeatMode;

        // Immediately update the repeat indicator
        updateRepeatIndicator( repeatMode );

        // Save repeat mode
        SharedPreferences prefs = getAudioPreferences();
        if( prefs != null )
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if( prefsEditor != null )
            {
                // Saved under REPEAT_MODE, the key getSavedRepeatMode reads.
                prefsEditor.putString( "REPEAT_MODE", repeatMode.name() );
                prefsEditor.commit();
            }
        }

        // Show message.
        if( message != null && message.length() > 0 )
            showToast( message );
    }
}
