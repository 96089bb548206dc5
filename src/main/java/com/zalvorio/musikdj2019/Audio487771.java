/*
 * Drives a music player screen: it builds or loads a track list, shows it in a RecyclerView, and
 * sends play, pause, stop, seek, previous and next requests to a bound AudioService as intents
 * carrying a track index. Playback state returns as local broadcasts to AudioServiceReceiver.
 * Loads and expansions run in Audio487771_PlaylistManager and reach PlaylistManagerReceiver, which
 * replaces the playlist field. A binding to AudioCacheService backs the cache actions and the
 * CacheSyncTask reconciliation. Shuffle and repeat modes persist in a named preferences file, and
 * row long-presses offer track info, sharing, and ringtone setup behind a permission flow.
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

public class Audio487771 extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuCreator
{
    /**
     * Prefix for every action and extra name sent to the playlist manager, the audio and cache
     * services and the receivers below; it also doubles as the package name in the write-settings
     * URI built by requestWriteSettings.
     */
    private static final String INTENT_PREFIX = "com.zalvorio.musikdj2019";
    /**
     * Named preferences file used only through getPrefs, which holds the shuffle and repeat modes;
     * list position and player state go to the activity's own getPreferences file instead, so the
     * two sets of keys live in different files.
     */
    private static final String PREFS_NAME = "com.zalvorio.musikdj2019.AudioActivity";
    /**
     * Passed as the builder name whenever a Playlist is built, both from resource arrays in
     * onCreate and for expansion in expandPlaylist, so both paths yield playlists with the same
     * name.
     */
    private static final String PLAYLIST_KEY = "Audio487771/playlist_7";
    /**
     * Written by saveListPosition together with CURRENT_TRACK_KEY, from the playlist's playerState
     * name and current index.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Holds the first fully visible row, written by saveListPosition and read back by
     * restoreListPosition with 0 as the default.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Stores a ShuffleMode constant name; loadShuffleMode parses it with valueOf, so the stored
     * text must match an enum constant exactly.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Stores a RepeatMode constant name; loadRepeatMode parses it with valueOf, so only enum
     * constant names are valid here.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Bundle key for pendingItem, the track whose info was being fetched; its presence on restore
     * makes onCreate treat a dialog as about to show.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    /**
     * Bundle key for progressWhenReady, kept so a refresh animation requested before the options
     * menu existed can still start after recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    /**
     * Bundle key for refreshNeeded, which decides in onCreateOptionsMenu whether the refresh item
     * is kept or removed.
     */
    private static final String REFRESH_LIST_WHEN_ACTION_READY_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Launch intent extra naming a track to play once the service and playlist are ready; onCreate
     * reads it with -1 meaning none.
     */
    private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";

    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, so it stays null until that dialog is first
     * created.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog, saved only while the dialog is showing and
     * restored by a post in onPrepareDialog after layout; reset to 0 whenever new info is filled
     * in.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog, filled either by showTrackInfoDialog for live streams or by
     * the InfoCallback for files and assets, and carried across recreation through the instance
     * state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched while progress dialog 3 is showing; it is cleared when
     * the info arrives, the fetch fails or is cancelled, and a non-null value is saved as a
     * parcelable so a recreated activity can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed, and each completion path sets it back to null.
     */
    TrackInfoTask infoTask;

    /**
     * Compared against a stream URI in hasNewHtml; it is restored from the instance bundle and
     * declared volatile so reads from other threads see the latest value.
     */
    volatile String lastBadHtml;

    /**
     * The activity's own playlist; onServiceConnected may replace it with the service's instance
     * when both are the same list, and PlaylistManagerReceiver replaces it with the manager's
     * current playlist after a load or expansion.
     */
    private Playlist playlist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Local broadcast receivers registered in onStart and unregistered in onStop; a null field
     * means not registered, which is what the onStart checks test.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when the track resources must be expanded by the playlist manager; it selects loading
     * over building from resources in onCreate, enables reload in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshAdapter or onServiceConnected to start track 0; onCreate sets it to false and
     * both consumers clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again on each
     * pause.
     */
    private boolean retainingInstance;
    /**
     * Track index requested by the launch intent, or -1; refreshAdapter and onServiceConnected
     * consume it once and reset it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Records that a refresh animation was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    /**
     * The refresh action item, or null before the menu is created or when refreshNeeded removed
     * it; both animation methods check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved, restored, and compared against the no_track string.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Audio487771.CacheSyncTask syncTask;

    private int toolbarColor;
    /**
     * Both colors hold this initial packed value until applyThemeColors runs; accentColor keeps it
     * when that method receives -1 and no toolbar theme attribute resolves, whereas iconColor is
     * always reassigned there.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * Display rotation captured in onCreate; -1 means it was not read because no display was
     * returned.
     */
    private int rotation = -1;

    /**
     * -1 means no theme color chosen yet; onCreate replaces it with the default, and the share
     * actions use its name as fallback text.
     */
    int themeColor = -1;

    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it,
     * onPrepareDialog only fills the view when it is set, and onCreate loads the playlist with a
     * zero max age when it was saved as true.
     */
    boolean showingTrackInfo;

    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and row index of the pending ringtone
     * operation; both are -1 when nothing is pending and are cleared together on every denial,
     * cancel or completion.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, which updates its text before showing
     * it again.
     */
    private Toast toast = null;

    /**
     * bindRequested guards against binding twice between onStart and onStop; serviceBound and
     * cacheBound become true only when each connection's onServiceConnected runs.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdHolder pendingCache;

    private boolean cacheBound;

    /**
     * Feature switches that decide which context menu entries are added and handled, and whether
     * the share action appears in the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    private static boolean sEnabled = true;
    /**
     * Shared static helper that isParentReachable asks whether the parent screen can be navigated
     * to.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();

    /**
     * Alternates on each blinker tick so the current time label flashes while playback is paused.
     */
    private boolean blinkState = false;

    /**
     * Views found lazily on first use and cached; onStop drops titleView and seekBar so the next
     * use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created during field initialisation on the thread that constructs the activity, so posted
     * runnables run there; it is used to move dialog work out of task callbacks.
     */
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time label on each tick.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run()
        {
            // The label may not exist in the layout, so the tick is skipped rather than
            // dereferencing null; blinkState flips only when a visibility change was applied.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    }
    );

    /**
     * Builds the "listening to" text for a track. When the title is present, non-empty album,
     * artist and year are appended in parentheses, comma-separated and in that order, and streams
     * get their URI after a space. For example title "Song", empty album, artist "Band", year
     * "1999" gives "Song (Band, 1999)". A null or empty title falls back to the bare URI with no
     * suffix, and a null item passes an empty string into the format resource.
     */
    private String formatTrackTitle(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            title = item.title;
            if (title != null && title.length() > 0)
            {
                String album  = item.album;
                String artist = item.artist;
                String year   = item.year;

                boolean hasAlbum  = album  != null && album.length()  > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear   = year   != null && year.length()   > 0;

                // The parenthesised part is added only when at least one of the three fields is
                // non-empty, so a title alone never gets "()" appended.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }

                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }

                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Only non-empty titles reach this check; for an untitled stream the else branch
                // below already yields the URI, so it is not appended twice.
                if (item.isStream())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
            }

            else
            {
                // Reset before the fallback so a null title never reaches the format call; if the
                // URI is also empty, the empty string is used.
                title = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    title = item.uri;
                }
            }
        }

        String text = this.getString(R.string.listening_to, title);
        return text;
    }

    /**
     * First step for writing a ringtone file once system settings are writable. The type and row
     * are stored first because the rationale dialog and onRequestPermissionsResult act on them
     * later. If storage writing is already granted, the operation runs at once and the pair is
     * cleared; otherwise a permission request is made with the type itself as request code, so the
     * result handler's cases 1 to 3 line up with these types.
     */
    private void requestWriteStorage(int type, int trackIndex)
    {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // When the system reports a rationale should be shown, the request is made only after
            // the user confirms the explanatory dialog; declining or cancelling clears the stored
            // pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int button)
                        {
                            switch (button)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from the field, which still holds
                                    // the type stored at the start of this method unless another
                                    // request replaced it while the dialog was open.
                                    ActivityCompat.requestPermissions(Audio487771.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;

                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    });
            }

            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        }

        else
        {
            // Maps type 1, 2 and 3 to the ringtone, notification and alarm slots; any other type
            // does nothing, but the stored pair is still cleared below.
            switch (type)
            {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a stored copy
     * no older than maxAgeMillis; the outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
            INTENT_PREFIX + ".Audio487771.PlaylistManager.action.LOAD",
            null, this, Audio487771_PlaylistManager.class);

        intent.putExtra(INTENT_PREFIX + ".PlaylistManager.extra.FILENAME",
            "Audio487771_playlist.json");

        intent.putExtra(INTENT_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Final step of the live-stream info fetch. It clears infoTask and pendingItem right away so a
     * state save made now will not restart the fetch, then posts the UI work to the handler, where
     * the progress dialog is removed, the stream fields are filled in, and dialog 2 is shown.
     */
    void showTrackInfoDialog(final AudioItem item, final DownloadResult result)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        Audio487771.this.removeDialog(3);

                        String descr  = "";
                        // DownloadResult.empty() is compared by reference, so only that same
                        // instance, or null, skips the listener details and shows just the track
                        // title.
                        if (result != null && result != DownloadResult.empty())
                        {
                            // Lines of the detail text are joined with the platform line
                            // separator; a doubled separator puts a blank line between the track
                            // title and the stream title.
                            String halfLine = System.getProperty("line.separator");
                            String doubleLine = halfLine + halfLine;

                            if (result.getStreamTitle().length() > 0)
                            {
                                trackInfoTitle = item.title + doubleLine + result.getStreamTitle();
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                            }

                            // Builds five lines: online or offline status, then current and unique
                            // listeners, peak listeners, maximum listeners, and bitrate, each from
                            // its format resource.
                            descr = Audio487771.this.getString(result.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + halfLine + Audio487771.this.getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners)
                                + halfLine + Audio487771.this.getString(R.string.metadata_peak_listeners,
                                    result.peakListeners)
                                + halfLine + Audio487771.this.getString(R.string.metadata_max_listeners,
                                    result.maxListeners)
                                + halfLine + Audio487771.this.getString(R.string.metadata_bitrate, result.bitrate);
                        }

                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast    = descr;
                        // Artist, album and year are blanked because stream results carry none,
                        // which makes onPrepareDialog hide those sections.
                        trackInfoArtist       = "";
                        trackInfoAlbum        = "";
                        trackInfoYear         = "";
                        trackInfoDescription  = item.description;

                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        // showDialog creates dialog 2 once through onCreateDialog and then runs
                        // onPrepareDialog on every show, which is where these fields reach the
                        // view.
                        Audio487771.this.showDialog(2);

                        hasNewHtml(item.uri);
                    }
                }
            );
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastBadHtml; a null argument always
     * yields false, and a null lastBadHtml lets any non-null argument through. onPrepareDialog
     * uses it to decide between fetching stream info and showing the empty result.
     */
    private boolean hasNewHtml(String html)
    {
        boolean isNew = false;
        if (html != null && ! html.equals(lastBadHtml))
        {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Both buttons share one click listener that tells them apart by the button argument, and the
     * cancel listener covers dismissal by back press or outside touch, so callers handle all three
     * outcomes.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dialog = new AlertDialog.Builder(Audio487771.this)
            .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                    .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                            .create();
        dialog.show();
    }

    /**
     * Refreshes the shuffle button for the given mode: sequential shows the shuffle drawable
     * tinted with iconColor, shuffle keeps the current drawable and tints it with accentColor, and
     * any other value resets to the drawable with iconColor and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlist copies, updates the icon, persists the mode name and
     * optionally shows a toast. The activity playlist is shuffled first; the service's playlist
     * gets the same mode and is shuffled again only when it does not match the activity's copy, or
     * when there is no activity copy.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's playlist may be a different list from this activity's, so it is handled
        // separately after the local one.
        Playlist queue;
        if (audioService != null)
        {
            queue = audioService.getPlaylist();
        }
        else
        {
            queue = null;
        }
        if (queue != null)
        {
            queue.shuffleMode = shuffleMode;
            // The service's copy is reshuffled only when it is not the same as the one just shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? ! queue.matches(playlist) : true))
            {
                queue.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call in this activity
                // reads the new value.
                editor.commit();
            }
        }

        // Options menu callers pass null, which updates the mode without a toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as updateShuffleIcon for repeat: off shows the plain repeat drawable with
     * iconColor, one-track shows the repeat-one drawable, and all-tracks shows the plain drawable;
     * both repeating modes end with accentColor applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // Each setColorFilter call replaces the filter set before it, so the tint applied here
            // is the one that remains on the icon.
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first, then the activity playlist, updates the icon and
     * persists the mode name; a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible. Playing only counts when the service's queue is
     * this activity's playlist, so another list playing in the service still shows the play button
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingQueue();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the filename is non-empty, and a file exists at
     * the path the service maps it to. It is static and takes the activity because CacheSyncTask
     * calls it from its background method.
     */
    private static boolean sizeCheck(Audio487771 activity, String filename)
    {
        return activity.audioCacheService != null && filename != null && filename.length() > 0
            && new File(activity.audioCacheService.getFilePath(filename)).exists();
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Asks the user to allow system-settings writes, which ringtone changes need on newer
     * platforms. Confirming opens the system screen for this package with request code 50, and
     * onActivityResult continues to requestWriteStorage if the permission was granted and the
     * stored pair is still set; declining or cancelling clears the pair.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int button)
                {
                    switch (button)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + INTENT_PREFIX));
                            Audio487771.this.startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;

                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            },

            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping what it is playing.
     * When the service already holds a list that matches the activity's, only the player state is
     * copied; when it holds a different list that is not the same as the new one, the method
     * returns and the service keeps its list. Otherwise the service's current track is located in
     * the new list before the list is handed over and the retry count is reset.
     */
    private void expandIntoService(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                // Called before the matches and isSameAs comparisons below.
                Playlist.prepare();
                if (! current.matches(this.playlist))
                {
                    if (! current.isSameAs(playlist))
                    {
                        return;
                    }

                    // Carry the service's current track over to the new playlist.
                    int index = current.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise that item is looked up in the new
                    // list, first as an object and then by URI. For example, a current item whose
                    // object is absent but whose URI sits at row 4 yields index 4.
                    if (index == -1 || ! AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or any value outside the list, leaves the new playlist's
                    // current index unchanged.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copied on every path that reaches here, so the new list reports the same
                // playing, paused or stopped state as the service.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty text is ignored. One Toast instance is created once and its text updated
     * before each show.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets accent and icon colors and tints the player controls. An argument of -1 asks for the
     * accent to be derived from the toolbar theme's text color; any other value is used directly.
     * iconColor starts equal to the accent and becomes the toolbar theme's secondary color when
     * that theme resolves. Play, pause, previous, next, the title and both time labels take the
     * accent, and the shuffle and repeat icons take iconColor.
     */
    private void applyThemeColors(int accentColor)
    {
        // If no toolbar theme attribute resolves, the field keeps its earlier value instead of -1.
        if (accentColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                this.accentColor = accentColor;
            }
        }
        else
        {
            this.accentColor = accentColor;
        }

        this.iconColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.accentColor);
        }

        ImageView playButtonImage = findViewById(R.id.play);
        if (playButtonImage != null)
        {
            playButtonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonImage = findViewById(R.id.pause);
        if (pauseButtonImage != null)
        {
            pauseButtonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(this.accentColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(this.accentColor);
        }

        ImageView prevButtonImage = findViewById(R.id.prev);
        if (prevButtonImage != null)
        {
            prevButtonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButtonImage = findViewById(R.id.next);
        if (nextButtonImage != null)
        {
            nextButtonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // These neutral tints are replaced by updateShuffleIcon and updateRepeatIcon, which give
        // active modes the accent color.
        ImageView shuffleModeImage = findViewById(R.id.indicator_shuffle);
        if (shuffleModeImage != null)
        {
            shuffleModeImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatModeImage = findViewById(R.id.indicator_repeat);
        if (repeatModeImage != null)
        {
            repeatModeImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Starts SetRingtoneService for the row at which, after checks in order: external storage
     * mounted, a playlist present, a valid index, an item found. Live streams are refused for
     * every type, and the phone ringtone slot is refused on devices without telephony; each
     * refusal shows a long toast. The result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int which, int ringtoneType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(which))
                {
                    item = playlist.getItem(which);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }

                    else if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }

                    else
                    {
                        // The service receives the item, the playlist's folder and the
                        // RingtoneManager type, so it can locate the file and choose the slot.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(INTENT_PREFIX + ".SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(INTENT_PREFIX + ".SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra(INTENT_PREFIX + ".SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the row at trackIndex through the service. The playlist cursor moves first so the
     * service receives a list already pointing at the track, and the item is read from the
     * adapter; with a null item or no service only the cursor moves. The retry count is reset and
     * auto-play is disabled before the play intent is sent.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(INTENT_PREFIX + ".extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Cleared so the next setTrackTitle looks the view up again.
                titleView = null;
                // If the connection is not up yet, the play intent itself is used to bind;
                // onServiceConnected then refreshes the UI, otherwise the UI is refreshed at once.
                if (! serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }

                else
                {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Returns "audio_event", the lowercased word followed by the suffix.
     */
    private static String getAudioEventName()
    {
        String name = "Audio".toLowerCase() + "_event";
        return name;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value, such as 7, throws
     * IllegalArgumentException with the message "Invalid type: 7".
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        String name = getString(resId);
        return name;
    }

    /**
     * Records the text as statusText even when the title view cannot be found, so it is still
     * saved in the instance state and compared against no_track.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Requests a fresh expansion of the track resources. A playlist with this screen's name, saved
     * modes and class-name id is registered with the manager before the intent is sent, the
     * resource array ids and output file travel as extras, and the manager saves after expanding.
     * The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        // Uses the application context for the component, so the intent does not point at this
        // activity instance.
        Intent intent = new Intent(
            INTENT_PREFIX + ".Audio487771.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio487771_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_KEY;
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist playlist = builder.build();

        Audio487771_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra(INTENT_PREFIX + ".PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio487771_track_files);
        intent.putExtra(INTENT_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio487771_track_titles);
        intent.putExtra(INTENT_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio487771_track_descriptions);
        intent.putExtra(INTENT_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio487771_track_types);

        intent.putExtra(INTENT_PREFIX + ".PlaylistManager.extra.FILENAME",
            "Audio487771_playlist.json");
        intent.putExtra(INTENT_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the track adapter on first use or swaps in the current playlist, restores the saved
     * scroll position, then handles any pending auto-play. A requested track plays only when the
     * service is stopped, or paused on a different list, so a paused copy of this list is left
     * paused. The requested index is consumed either way; for example AutoPlayTrack 3 with the
     * service paused on this list plays nothing and resets it to -1.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio487771);
            recyclerView.setAdapter(adapter);
        }

        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! sameQueue))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }

            else if (autoPlayPending)
            {
                // The pending flag uses the same stopped-or-paused-elsewhere test but always
                // starts at track 0.
                boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! sameQueue))
                {
                    playTrack(0);
                }
            }

            else
            {
                // Neither request pending: returning early leaves autoPlayPending untouched, which
                // is already false here.
                return;
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored mode wins. Because loadShuffleMode supplies SEQUENTIAL for a missing key, the
     * fallbacks to the playlist, the service, then SEQUENTIAL are reached only when getPrefs
     * yields null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same precedence as getShuffleMode: stored value first, then the playlist, the service, and
     * finally OFF, the last three only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (settings != null)
        {
            String mode = settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that matches no RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (settings != null)
        {
            String mode = settings.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same parsing rule as loadRepeatMode; a missing key defaults to SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    /**
     * Reads from getPreferences, the activity-scoped file, not from PREFS_NAME; a missing index
     * scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, plus the playlist's player state name and current
     * index when a playlist exists, in the activity-scoped preferences. It runs on every pause and
     * before a refresh.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is completely visible, such as with an empty list,
            // and is stored as 0 so a later scroll has a valid target.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK_KEY, currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the seek bar at the start and the elapsed label at 0:00, looking the bar up first if it
     * was dropped.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when both the service and the playlist exist and the playlist is the same as the
     * service's queue; most control paths use it to decide whether to talk to the service or act
     * locally.
     */
    private boolean isPlayingQueue()
    {
        boolean isQueue = false;
        if (audioService != null && playlist != null)
        {
            Playlist queue = audioService.getPlaylist();
            isQueue = playlist.isSameAs(queue);
        }
        return isQueue;
    }

    /**
     * Write-settings permission is checked at runtime only from API 23; older versions are treated
     * as always able to write.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null telephony manager counts as having phone service; only an explicit
        // PHONE_TYPE_NONE reports no phone.
        boolean hasPhone = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    private static boolean isStorageMounted()
    {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return isMounted;
    }

    /**
     * Shows the refresh item's expanded progress view when the item exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu starts it later. The flag is false after a direct
     * start.
     */
    private void startRefreshAnimation()
    {
        boolean startProgressWhenReady = false;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            // The menu item does not exist yet; start once it is created.
            startProgressWhenReady = true;
        }
        progressWhenReady = startProgressWhenReady;
    }

    /**
     * Collapses the refresh progress view and cancels any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play or pause buttons in line with the service. When
     * the service is playing this screen's list and has a track, the bar's range becomes the
     * duration in the units the service reports, a position or duration of -1 shows 0:00, and
     * playback schedules progressUpdater one second later. Otherwise every control is reset to the
     * no-track state, blinking stops and the list is redrawn.
     */
    private void updatePlayerUi()
    {
        // Looked up on every call rather than cached, since onStop drops the cached reference.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {

            if (audioService != null && isPlayingQueue())
            {
                seekBar.setEnabled(true);

                boolean streamReady = audioService.hasTrack();
                if (streamReady)
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or it reads no_track, so an error or status line is not
                    // overwritten.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1L)
                    {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTimeText(currentTime);

                    int totalTime = audioService.getDuration();
                    String timeText;
                    if (totalTime != -1L)
                    {
                        timeText = TimeFormatter.format(totalTime);
                    }
                    else
                    {
                        timeText = "0:00";
                    }

                    setTotalTimeText(timeText);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }

                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is reinstalled on each refresh. User drags seek the service only
                // while it plays this list, but the elapsed label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingQueue())
                            {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            setCurrentTimeText(text);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // currently does nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // currently does nothing
                    }
                }
                );

                // Uses the service's actual playing flag, which updatePlayPauseButtons combines
                // with the queue check.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }

            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Redrawing rows lets the adapter drop any playing-row markers once the service no
                // longer plays this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registers the activity's playlist with the manager and asks it to write the playlist file;
     * the PLAYLIST_SAVED broadcast that follows is not acted on.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
            INTENT_PREFIX + ".Audio487771.PlaylistManager.action.SAVE",
            null, this, Audio487771_PlaylistManager.class);

        saveIntent.putExtra(INTENT_PREFIX + ".PlaylistManager.extra.FILENAME",
            "Audio487771_playlist.json");

        Audio487771_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Stops the blinker and forces the label visible, since it may have been left hidden
     * mid-cycle.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative position, such as a row no longer bound, is ignored; any other click plays the
     * row.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds actions for one row. Each entry's group id selects the action and its item id carries
     * the row position, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Track info is offered only for a non-null item, whose title also heads the menu.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the refusal in setAsRingtone.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected java.lang.String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Audio487771_activity_title);
        return title;
    }

    @Override
    protected java.lang.String getActivityTypeForAnalytics()
    {
        String type = "Audio";
        return type;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public java.lang.String[] getParentClassNamesArray()
    {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes the "material" style key to the shared navigator.
        boolean reachable = parentNavigator.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen, which requestWriteSettings opens
     * with request code 50. If writing is now allowed and a request is still stored, the flow
     * continues with the storage permission step; otherwise the stored pair is cleared. All other
     * request codes fall through to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    {
                        requestWriteStorage(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes control button taps. Play hands the service this playlist and its current index, or 0
     * without a playlist, with player type 0. Pause and stop go straight to the service. Previous
     * and next use the service when it plays this list; otherwise they move the local cursor and
     * redraw rows without starting playback. Shuffle toggles between its two modes and repeat
     * cycles off, one track, all tracks, with a confirmation toast each time.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent iPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    iPlay.putExtra(INTENT_PREFIX + ".extra.TRACK_INDEX", trackIndex);
                    iPlay.putExtra(INTENT_PREFIX + ".extra.PLAYER_TYPE", 0);
                    startService(iPlay);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent iPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(iPause);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent iStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(iStop);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingQueue being true also guarantees audioService is non-null for the
                // intent below.
                boolean isPlayingQueue = isPlayingQueue();
                if (isPlayingQueue)
                {
                    Intent iPrev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(iPrev);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Only the local cursor moves here; no audio starts until the user presses
                        // play.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                boolean isPlayingQueue = isPlayingQueue();
                if (isPlayingQueue)
                {
                    Intent iNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(iNext);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    String shuffledText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffledText);
                }
                else
                {
                    String shuffledText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffledText);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        String oneText = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, oneText);
                        break;

                    case ONE_TRACK:
                        String allText = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, allText);
                        break;

                    case ALL_TRACKS:
                        String offText = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, offText);
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context menu choices: the item id is the row position and the group id the
     * action. Groups 1 to 3 start the permission chain, 4 shares, 6 opens track info, and 11 to 19
     * act on caching and playback of that row. Handled groups return true even when a guard
     * skipped the work; unknown groups and position -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent = null;

        switch (groupId)
        {
            case 6:
                if (playlist != null)
                {
                    AudioItem pendingItem = playlist.getItem(position);
                    if (pendingItem != null)
                    {
                        // Stored in the field so onPrepareDialog for dialog 3 can start the fetch,
                        // and so a recreation in between can restart it.
                        this.pendingItem = pendingItem;

                        this.showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled)
                {
                    // If settings are already writable the storage step runs directly; otherwise
                    // the settings step comes first and onActivityResult continues the chain.
                    if (canWriteSettings())
                    {
                        requestWriteStorage(1, position);
                    }
                    else
                    {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteStorage(2, position);
                    }
                    else
                    {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteStorage(3, position);
                    }
                    else
                    {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            String title = this.formatTrackTitle(selectedItem);
                            // An empty share text falls back to the theme color's name in the same
                            // "listening to" format.
                            if (title.length() == 0)
                            {
                                String themeName = ThemeColors.getName(this, themeColor);
                                title = this.getString(R.string.listening_to, themeName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        this.startActivity(intent);
                    }
                }
                break;

            // Downloads the row's file and then plays it. The play intent for the service carries
            // the index, player type 0, playlist id, manager action prefix and any title, plus a
            // PendingIntent that reloads the playlist file. Each PendingIntent gets a fresh
            // request code from IdGenerator, so separate requests are not merged into one.
            case 11:
                if (playlist != null)
                {
                    AudioItem playItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams qualify; any other row is
                    // silently skipped.
                    if (playItem != null && playItem.isDownloadable() && ! playItem.type.isLiveStream())
                    {
                        int reloadPlaylist = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = playItem.title;
                        Intent iPlay = new Intent(INTENT_PREFIX + ".audio.action.PLAY", null, this,
                            AudioService.class);
                        iPlay.putExtra(INTENT_PREFIX + ".extra.TRACK_INDEX", position);
                        iPlay.putExtra(INTENT_PREFIX + ".extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                        {
                            iPlay.putExtra(INTENT_PREFIX + ".extra.PLAYLIST_ID", playlist.id);
                        }
                        iPlay.putExtra(INTENT_PREFIX + ".extra.PLAYLIST_MANAGER_PREFIX",
                            Audio487771_PlaylistManager.getActionPrefix());

                        boolean hasTitle = title != null && ! title.isEmpty();
                        if (hasTitle)
                        {
                            iPlay.putExtra(INTENT_PREFIX + ".extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio487771_PlaylistManager.createLoadIntent(this,
                            "Audio487771_playlist.json");
                        int loadRequest = IdGenerator.next();
                        PendingIntent notifyIntent = PendingIntent.getService(this, loadRequest, loadPlaylistIntent, 0);

                        iPlay.putExtra(INTENT_PREFIX + ".extra.PLAYLIST_LOAD_INTENT", notifyIntent);

                        PendingIntent playIntent = PendingIntent.getService(this, reloadPlaylist, iPlay, 0);
                        if (playIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action starts it with auto-play and the play PendingIntent as
                            // extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(playItem.uri, false, true, playIntent);
                            }

                            else
                            {
                                Intent cacheIntent = new Intent(INTENT_PREFIX + ".AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(INTENT_PREFIX + ".extra.FROM_URI", playItem.uri);
                                cacheIntent.putExtra(INTENT_PREFIX + ".extra.AUTOPLAY", true);
                                cacheIntent.putExtra(INTENT_PREFIX + ".extra.AUTOPLAY_INTENT", playIntent);

                                startService(cacheIntent);
                            }

                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Starts a download without playback, through the bound service or a DOWNLOAD intent
            // with auto-play false.
            case 12:
                if (playlist != null)
                {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem != null && playItem.isDownloadable() && ! playItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(playItem.uri);
                        }

                        else
                        {
                            Intent cacheIntent = new Intent(INTENT_PREFIX + ".AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(INTENT_PREFIX + ".extra.FROM_URI", playItem.uri);
                            cacheIntent.putExtra(INTENT_PREFIX + ".extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem != null)
                    {
                        audioCacheService.cancelDownload(playItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);

                getAudioEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause, and stop below, act only when the row is the current track of the service's
            // queue, so an action on another row does not touch playback.
            case 16:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewinds and resets the cached size to 0. For the current track of this list the
            // service seeks to 0 and the size is reset when the cache is bound; for other rows
            // only the size is reset, and only with a bound cache. Rows are redrawn when either
            // change happened.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            String uri = playlist.getUri(position);
                            audioCacheService.setItemSize(uri, 0);
                        }

                        changed = true;
                    }

                    else if (audioCacheService != null)
                    {
                        String uri = playlist.getUri(position);
                        audioCacheService.setItemSize(uri, 0);

                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service or by starting the service with a
            // DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(playItem.uri);
                        }

                        else
                        {
                            Intent cacheIntent = new Intent(INTENT_PREFIX + ".AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(INTENT_PREFIX + ".extra.FROM_URI", playItem.uri);

                            startService(cacheIntent);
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
     * Sets up the screen: inflates the music controls, wires button listeners, prepares the list,
     * restores dialog and refresh state from the bundle, then gets the playlist. If the manager is
     * idle, an expandable playlist is loaded through it and a fixed one is built from resource
     * arrays at once; if a load is running, the result will arrive by broadcast. The ad, display
     * rotation and theme colors are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers against it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio487771_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id its own layout assigns.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is required by the layout and dereferenced without a null check; it keeps a
        // fixed size regardless of adapter content.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = ThemeColors.getDefault(this);
        }

        // Set when a track-info fetch was pending at save time, since dialog 3 will then be shown
        // again and the playlist load should not use a cached copy.
        boolean willShowDialog = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null)
            {
                willShowDialog = true;
            }

            trackInfoTitle       = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum       = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist      = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear        = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast   = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // A saved title is put back into the view immediately so it survives rotation before
            // the service reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
            {
                this.setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_LIST_WHEN_ACTION_READY_KEY);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // An auto-play request from the launch intent; -1 when absent.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading, starting another load would duplicate work, so only
        // the refresh flags are settled below.
        boolean isLoading = Audio487771_PlaylistManager.isLoading(this);
        if (! isLoading)
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio487771_track_types, R.array.Audio487771_track_files);

            if (playlistExpandable)
            {
                long maxAge;
                // Expandable lists keep the refresh menu item.
                refreshNeeded = true;
                if (! showingTrackInfo && ! willShowDialog)
                {
                    // One day, 24 × 60 × 60 × 1000 = 86,400,000 ms, is the oldest saved copy
                    // accepted on a normal start; with a track info dialog open or pending, 0 is
                    // passed instead.
                    maxAge = 24 * 60 * 60 * 1000L;
                }
                else
                {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }

            else
            {
                // A fixed list needs no manager: it is built straight from the resource arrays
                // with the saved modes and shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_KEY;
                builder = builder.fromResources(this, R.array.Audio487771_track_files,
                    R.array.Audio487771_track_titles, R.array.Audio487771_track_descriptions,
                    R.array.Audio487771_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        }

        else
        {
            // After recreation the flags came from the bundle; they are recomputed only on a fresh
            // start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio487771_track_types, R.array.Audio487771_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio487771_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adView);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the accent from the toolbar theme;
        // onToolbarSwatchReady later applies swatch colors.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track info view with OK and cancel both clearing
     * showingTrackInfo, and 3 is an indeterminate progress dialog whose cancel stops the running
     * info task. Content is filled in later by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                int layoutId = R.layout.audio_track_info;
                // Kept in a field because onPrepareDialog and onSaveInstanceState reach its child
                // views after creation.
                trackInfoView = factory.inflate(layoutId, null);

                dialog = new AlertDialog.Builder(Audio487771.this)
                    .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int buttonId)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                             )
                                 .setOnCancelListener(new DialogInterface.OnCancelListener()
                                     {
                                         @Override
                                         public final void onCancel(DialogInterface dialog)
                                         {
                                             showingTrackInfo = false;
                                         }
                                     }
                                  )
                                      .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Only a running task is cancelled; removeDialog discards the managed
                            // instance so the next showDialog(3) builds a fresh one.
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                    );
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share is shown as an action only when shareActionEnabled, and
     * otherwise removed; the refresh item is kept and remembered only when refreshNeeded. A
     * refresh animation deferred by startRefreshAnimation is started here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu and supplies the result.
        boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);
        return result;
    }

    /**
     * Reloads the ad into the content layout once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adView);
    }

    /**
     * Cancels any running info task and drops the service reference before the base teardown.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles option items. Repeat items apply only with a playlist and return handled. Shuffle
     * items leave handled false, so the base class also receives them. Refresh saves the scroll
     * position and starts an expansion. Share builds text from the service's now-playing text and
     * stream URI when it has a track, else from the playlist's current item, else from the theme
     * name. Stop sends the stop action when the service is bound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;

        switch (id)
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode offMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(offMode, null);
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode onMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(onMode, null);
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                handled = true;
                String title = "";
                // Now-playing text equal to no_track is not shared; a stream's URI is still
                // appended after it.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                        && ! nowPlaying.equals(this.getString(R.string.no_track)))
                    {
                        title = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isStream())
                    {
                        if (title.length() > 0)
                        {
                            title += " ";
                        }
                        title += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1L)
                {
                    AudioItem item2 = playlist.getCurrentItem();
                    title = this.formatTrackTitle(item2);
                }
                if (title.length() == 0)
                {
                    String themeName = ThemeColors.getName(this, themeColor);
                    title = this.getString(R.string.listening_to, themeName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null)
                {
                    Intent iStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(iStop);
                }
                break;

            default:
                break;
        }

        if (! handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Scroll position is saved on every pause so restoreListPosition can return to it later.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For dialog 2 the title falls back to a
     * no-title string, and each of artist, album, year, stream details and description shows its
     * heading, divider and text only when non-empty, else all three are hidden. For dialog 3 it
     * starts the info fetch suited to the pending item: stream info, asset tags or file tags, each
     * ending in dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                View lineView;
                TextView textView;
                // Nothing is filled unless the dialog is meant to be visible and its view was
                // inflated.
                if (showingTrackInfo && trackInfoView != null)
                {
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String string = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : this.getString(R.string.track_has_no_title);
                        textView.setText(string);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    lineView = trackInfoView.findViewById(R.id.artist_text);
                    // The artist text is found as a plain View and cast, unlike the other
                    // sections.
                    textView = (TextView) lineView;
                    boolean showArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                    if (showArtist)
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    boolean showAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                    if (showAlbum)
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    boolean showYear = (trackInfoYear != null && trackInfoYear.length() > 0);
                    if (showYear)
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean showShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                    if (showShoutcast)
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    boolean showDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                    if (showDescription)
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved offset only matters when there is a description, since
                            // that is the long content the scroll view holds.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Restore the saved scroll offset once the layout has been done.
                                scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    }

                    else
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Captured in a final local so the callbacks below keep the item even after the
                // field is cleared.
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null)
                {
                    if (pendingItem.type.isLiveStream())
                    {
                        // A new stream URI starts StreamInfoTask; one equal to lastBadHtml skips
                        // the download and shows the title-only dialog.
                        if (hasNewHtml(pendingItem.uri))
                        {
                            this.pendingItem = pendingItem;

                            StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener()
                            {
                                @Override
                                public final void onDownloaded(DownloadResult result)
                                {
                                    showTrackInfoDialog(pendingItem, result);
                                }

                                @Override
                                public final void onError(String html, int errorCode)
                                {
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[] { pendingItem.uri });
                        }
                        else
                        {
                            // Passing the empty result makes showTrackInfoDialog show just the
                            // item's title.
                            showTrackInfoDialog(pendingItem, DownloadResult.empty());
                        }
                    }

                    else
                    {
                        this.pendingItem = pendingItem;

                        InfoCallback callback = new InfoCallback()
                            {
                                @Override
                                public final void onTrackInfo(TrackInfo info)
                                {
                                    // A null tag result is replaced by an empty TrackInfo, so each
                                    // field below falls back or stays null instead of failing.
                                    TrackInfo tags = (info != null) ? info : new TrackInfo();
                                    String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year, description = tags.description;
                                    // Clearing the task and pending item before showing the dialog
                                    // keeps a state save from restarting the fetch.
                                    infoTask = null;
                                    Audio487771.this.pendingItem = null;
                                    removeDialog(3);

                                    // Embedded title and description win when non-empty; otherwise
                                    // the playlist's own values are shown. The empty stream detail
                                    // text hides that section.
                                    trackInfoTitle       = (title != null && title.length() > 0)
                                        ? title : pendingItem.title;
                                    trackInfoAlbum       = album;
                                    trackInfoArtist      = artist;
                                    trackInfoYear        = year;
                                    trackInfoShoutcast   = "";
                                    trackInfoDescription = (description != null && description.length() > 0)
                                        ? description : pendingItem.description;
                                    trackInfoScrollY     = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            };

                        // Assets are opened through a file descriptor under the playlist's folder;
                        // other items pass their URI to FileInfoTask.
                        if (pendingItem.isAsset())
                        {
                            AssetInfoTask task2 = new AssetInfoTask(callback);
                            infoTask = task2;
                            try
                            {
                                String filename = pendingItem.uri;

                                // A non-empty folder is prefixed to the URI, so folder "music" and
                                // URI "a.mp3" open "music/a.mp3".
                                String folder = playlist.folder;
                                if (folder != null && ! "".equals(folder))
                                {
                                    filename = folder + "/" + filename;
                                }

                                AssetFileDescriptor afd = this.getAssets().openFd(filename);
                                AssetFileDescriptor[] aryFd = { afd };
                                task2.execute(aryFd);
                            }

                            catch (IOException e)
                            {
                                // On a failed open the task and pending item are cleared and the
                                // progress dialog is removed in a later message, after this
                                // preparation has returned.
                                e.printStackTrace();
                                infoTask = null;
                                this.pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                removeDialog(3);
                                            }
                                        }
                                    );
                                }
                            }
                        }

                        else
                        {
                            FileInfoTask task = new FileInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[] { pendingItem.uri });
                        }
                    }
                }

                else
                {
                    // No pending item means there is nothing to fetch, for example after
                    // recreation once the result was already handled, so the progress dialog is
                    // removed.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                }
                            }
                        );
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; an unexpected repeat value checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                int id;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }
                else
                {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Completes the storage permission request made by requestWriteStorage, whose request codes 1
     * to 3 are the operation types. A grant with a non-empty result runs setAsRingtone for the
     * stored row; an empty result array, as when the request is interrupted, does nothing. Other
     * codes go to the base class, and the stored pair is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * On returning to an expandable playlist, refreshes ads and checks the manager's last status:
     * EXPANDED triggers a new expansion and SAVED a load accepting a copy up to one day old. Any
     * other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio487771_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change before the base class
     * supplies the object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        Object retainer = super.onRetainCustomNonConfigurationInstance();
        return retainer;
    }

    /**
     * Saves the dialog and title state onCreate restores. The pending item is written only when
     * non-null, and the dialog's scroll offset is read from the live view only while it is
     * showing; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
        outState.putBoolean(REFRESH_LIST_WHEN_ACTION_READY_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the playback and cache services once per start, guarded by bindRequested, registers
     * the three local receivers, then refreshes the controls with whatever service reference is
     * held; onServiceConnected refreshes them again when the binding completes.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! bindRequested)
        {
            bindRequested = true;

            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent iStart = new Intent(INTENT_PREFIX + ".audio.action.START", null, this, AudioService.class);
            iStart.putExtra(INTENT_PREFIX + ".extra.PLAYER_TYPE", 0);
            bindService(iStart, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(INTENT_PREFIX + ".broadcast.STATE_CHANGED");
            filter.addAction(INTENT_PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(INTENT_PREFIX + ".broadcast.POSITION_CHANGED");
            filter.addAction(INTENT_PREFIX + ".broadcast.TRACK_CHANGED");
            filter.addAction(INTENT_PREFIX + ".broadcast.ERROR");
            // Each filter needs the default category because the receivers match on actions sent
            // through the local broadcast manager.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(INTENT_PREFIX + ".SetRingtoneService.RINGTONE_SET");
            filter.addAction(INTENT_PREFIX + ".SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    INTENT_PREFIX + ".Audio487771.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(INTENT_PREFIX + ".Audio487771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(INTENT_PREFIX + ".Audio487771.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(INTENT_PREFIX + ".Audio487771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(INTENT_PREFIX + ".Audio487771.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Persists an expandable playlist unless the manager is already saving or expanding, cancels
     * the cache sync, unbinds both services, unregisters every receiver and drops cached views.
     * Unbinding also runs when a bind was requested but not yet connected, since bindService was
     * still called; the flags are then reset so the next onStart binds again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            boolean isSaving = Audio487771_PlaylistManager.isSavingOrExpanding(this);
            if (! isSaving)
            {
                savePlaylist();
            }
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
        }

        if (cacheBound || bindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next lookup find them again, and a null seekBar ends the
        // progressUpdater loop.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Paints the control strip with the swatch color when one is given (-1 means none) and
     * reapplies theme colors using the swatch's icon color as the accent.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int iconColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controlsView = findViewById(R.id.music_controls);
            if (controlsView != null)
            {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binding to AudioService. On connect the service instance is taken from the binder's
     * reference, the UI is refreshed, and the time label blinks if this list is paused. Then the
     * playlists are reconciled: an empty service receives this list without auto-play, and a
     * service already holding the same list has its instance adopted so both share one cursor and
     * state. Any pending auto-play runs, and the mode icons are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose reference yields the service
            // object; the cast fails for any other binder type.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Object service = serviceBinder.serviceReference.get();
            Audio487771 activity = Audio487771.this;
            activity.audioService = (AudioService) service;
            activity.serviceBound = true;

            activity.updatePlayerUi();

            if (audioService != null && isPlayingQueue())
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                else if (playlist.isSameAs(currentPlaylist))
                {
                    // Adopting the service's instance means later cursor moves and mode changes
                    // here act on the same object the service plays from.
                    playlist = currentPlaylist;

                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // This handles auto-play when the playlist was ready before the service connected;
                // refreshAdapter handles the opposite order.
                if (autoPlayTrack >= 0)
                {
                    int track = autoPlayTrack;
                    playTrack(track);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }

                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the service reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService. On connect it switches the service to the shared cache data
     * file and then merges this screen's cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Object service = serviceBinder.serviceReference.get();
            Audio487771 activity = Audio487771.this;
            activity.audioCacheService = (AudioCacheService) service;
            activity.cacheBound = true;

            activity.audioCacheService.switchFile("audio_cache.dat");
            activity.audioCacheService.loadAndMerge("Audio487771_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Dropping the flag and pendingCache leaves the service reference in place.
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Polls the service once per second while playing: it moves the seek bar, updates the elapsed
     * label, and reposts itself only while the service still reports playing. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (seekPosition != -1L)
                    {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        currentTime = "0:00";
                    }

                    setCurrentTimeText(currentTime);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                    {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while registered between
     * onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ((INTENT_PREFIX + ".SetRingtoneService.RINGTONE_SET").equals(action))
            {
                // does nothing
            }
            else if ((INTENT_PREFIX + ".SetRingtoneService.ERROR").equals(action))
            {
                // does nothing
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls. Every broadcast is ignored unless the
     * service's queue is this screen's playlist, so another list playing elsewhere does not change
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            int position = -1;
            String title = "";

            boolean isPlayingQueue = isPlayingQueue();
            if (! isPlayingQueue)
            {
                return;
            }

            if ((INTENT_PREFIX + ".broadcast.STATE_CHANGED").equals(action))
            {
                String stateName = intent.getStringExtra(INTENT_PREFIX + ".extra.STATE");
                intent.getIntExtra(INTENT_PREFIX + ".extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state name that matches no
                // PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Clears the title only when it is not already the no_track text.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null)
                        {
                            title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        // Shows the pause button while the track is still preparing, so the user
                        // can stop it before sound starts.
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    // Paused starts the blinking time label, which Stopped, Preparing and Playing
                    // all stop.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can update the playing
                // row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ((INTENT_PREFIX + ".broadcast.POSITION_CHANGED").equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when absent and is shown both on the bar
                    // and as text.
                    position = intent.getIntExtra(INTENT_PREFIX + ".extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                }
            }

            else if ((INTENT_PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action))
            {
                String text = intent.getStringExtra(INTENT_PREFIX + ".extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while the service is stopped blanks
                // the title, unless it already reads no_track.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }

                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }

            else if ((INTENT_PREFIX + ".broadcast.TRACK_CHANGED").equals(action))
            {
            }

            else if ((INTENT_PREFIX + ".broadcast.ERROR").equals(action))
            {
                // The service's error message replaces the title; a missing message leaves it
                // unchanged.
                String errorMessage = intent.getStringExtra(INTENT_PREFIX + ".extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded lists replace the activity's playlist,
     * take the saved repeat and shuffle modes, are handed to the service through
     * expandIntoService, and refresh the adapter and mode icons. A not-loaded result starts an
     * expansion, and an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean autoPlay;

            if ((INTENT_PREFIX + ".Audio487771.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action))
            {
                autoPlay = true;

                // Auto-play stays true only with a bound service whose list is absent or the same
                // as the previous playlist; this is tested before the field is replaced.
                if (audioService == null
                    || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)))
                {
                    autoPlay = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The local shadows the field, so the field is assigned through the qualified name
                // below.
                Playlist playlist = Audio487771_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio487771.this.playlist = playlist;
                    Audio487771.this.playlist.repeatMode = repeatMode;
                    Audio487771.this.playlist.shuffleMode = shuffleMode;

                    expandIntoService(Audio487771.this.playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is saved again at once.
                    savePlaylist();

                    // The autoPlay flag only decides whether the service receives this list again
                    // with a reset retry count; no play action is sent.
                    if (autoPlay)
                    {
                        audioService.setPlaylist(Audio487771.this.playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingQueue())
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }

            else if ((INTENT_PREFIX + ".Audio487771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // No saved list was available, so one is built by expansion.
                expandPlaylist();
            }

            else if ((INTENT_PREFIX + ".Audio487771.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                autoPlay = true;

                if (audioService == null
                    || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)))
                {
                    autoPlay = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio487771_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio487771.this.playlist = playlist;
                    Audio487771.this.playlist.repeatMode = repeatMode;
                    Audio487771.this.playlist.shuffleMode = shuffleMode;

                    // Same hand-over as a load, except the list is not saved here, since the
                    // manager saves after expanding, and the player UI is not refreshed.
                    expandIntoService(Audio487771.this.playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (autoPlay)
                    {
                        audioService.setPlaylist(Audio487771.this.playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            }

            else if ((INTENT_PREFIX + ".Audio487771.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action))
            {
            }

            else if ((INTENT_PREFIX + ".Audio487771.PlaylistManager.broadcast.ERROR").equals(action))
            {
                String statusText = intent.getStringExtra(INTENT_PREFIX + ".PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws IllegalArgumentException for a status string that matches no
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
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
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background reconciliation of the cache service's entries against this screen's playlist and
     * the service's playback, checking isCancelled on each row so onStop's cancel ends the loop
     * early. It returns true when any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio487771 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean needUpdate = false;

            // Both the playlist and the cache service are needed; otherwise nothing is checked and
            // false is returned.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // File existence is confirmed only on Wi-Fi; queued downloads start only when
                // online.
                boolean onWifi = NetworkUtils.isWifi();
                boolean autoDownload = NetworkUtils.isOnline();

                if (activity.audioService != null)
                {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list is not the service's queue, the empty item stands in so no
                    // row counts as the one playing.
                    AudioItem playItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int total = activity.playlist.size();
                    for (int i = 0; i < total; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean same = item.isSameAs(playItem);

                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem p = activity.audioCacheService.getItem(uri);
                                // A kept entry whose file cannot be confirmed loses its keep flag.
                                // When isWifi is false, exists stays false, so every kept
                                // entry loses the flag.
                                if (p.cached)
                                {
                                    // For example, on Wi-Fi a kept entry whose file is found stays
                                    // kept, while one whose file is absent is unflagged.
                                    boolean exists = false;
                                    if (onWifi)
                                    {
                                        exists = sizeCheck(activity, p.filename);
                                    }
                                    if (! exists)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needUpdate = true;
                                    }
                                }

                                else if (p.state == CacheItem.State.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry becomes kept when its file exists and is
                                    // reset to NONE otherwise; both outcomes mark the list for
                                    // redraw.
                                    boolean exists = false;
                                    if (onWifi)
                                    {
                                        exists = sizeCheck(activity, p.filename);
                                    }
                                    if (exists)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.State.NONE);
                                    }
                                    needUpdate = true;
                                }

                                // Read from the entry fetched before the flag or status changes
                                // above, so it is the state the row had when this pass began.
                                CacheItem.State state = p.state;
                                // Queued rows start downloading only when online and the item is a
                                // downloadable non-live track.
                                if (autoDownload && state == CacheItem.State.QUEUED)
                                {
                                    if (item.isDownloadable())
                                    {
                                        if (! item.type.isLiveStream())
                                        {
                                            activity.audioCacheService.startDownload(item.uri);
                                        }
                                    }
                                }
                                else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                {
                                    // A row marked as playing or streaming that is no longer the
                                    // service's current track is set to STOPPED.
                                    if (! playing || ! same)
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.State.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // The current track's entry takes the service's live state: STREAMING
                            // or PLAYING while playing, PAUSED when paused; in any other state the
                            // row is skipped without a change.
                            if (playing && same)
                            {
                                CacheItem.State state;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        state = CacheItem.State.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItem.State.PLAYING;
                                    }
                                }

                                else if (activity.audioService.isPaused())
                                {
                                    state = CacheItem.State.PAUSED;
                                }

                                else
                                {
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(uri, state);
                                needUpdate = true;
                            }
                        }
                    }
                }

                else
                {
                    // Without a playback service only the keep-flag checks run.
                    int total = activity.playlist.size();
                    for (int i = 0; i < total; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem p = activity.audioCacheService.getItem(uri);
                                if (p.cached)
                                {
                                    boolean exists = false;
                                    if (onWifi)
                                    {
                                        exists = sizeCheck(activity, p.filename);
                                    }

                                    if (! exists)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    }
                                    else
                                    {
                                        // A kept entry whose file is confirmed needs no change, so
                                        // the row is skipped without marking an update.
                                        continue;
                                    }
                                }

                                else if (p.state == CacheItem.State.DOWNLOADED)
                                {
                                    boolean exists = false;
                                    if (onWifi)
                                    {
                                        exists = sizeCheck(activity, p.filename);
                                    }

                                    if (exists)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.State.NONE);
                                    }
                                }
                                else
                                {
                                    // Entries neither kept nor downloaded are skipped, so only the
                                    // two branches above set needUpdate.
                                    continue;
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }

            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return needUpdate;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list on the main thread when the background pass reported a change, unless
         * the task was cancelled or the recycler is gone.
         */
        @Override
        protected final void onPostExecute(Object update)
        {
            // The background result is a Boolean boxed as Object and is unboxed here.
            boolean needUpdate = (Boolean) update;
            if (! isCancelled())
            {
                if (needUpdate && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
