/*
 * Shows one audio playlist in a RecyclerView with transport controls, playing it through a bound
 * AudioService while a bound AudioCacheService tracks downloads. onCreate either asks the playlist
 * manager service to load or expand the playlist, whose replies arrive as local broadcasts in
 * PlaylistManagerReceiver, or builds it straight from resource arrays. onStart binds both services
 * and registers the receivers, and onStop undoes this, so code that reads either service must
 * handle null while a bind is pending. Player broadcasts update the controls only while the
 * service holds this playlist. Sound-setting and track-info actions run through permission
 * prompts, background tasks and managed dialogs.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu callback for the track list; refreshList passes this three times when it creates
 * the TrackListAdapter.
 */
public class Audio487767 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuCreator
{
    private static boolean enabled = true;

    /**
     * Static, so every instance of the activity shares one checker; isParentReachable is the only
     * place it is used.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady whenever the swatch color is not -1, and then painted as the
     * background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view could not be found. It
     * is saved under "StatusText" and compared with the no_track string to decide whether the
     * title may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Filled in by serviceConnection when the bind completes and set to null in onDestroy. Binding
     * is asynchronous, so every caller checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service's connect and disconnect callbacks; onStop reads it to decide
     * whether cacheConnection must be unbound.
     */
    private boolean cacheBound;
    /**
     * When this is null, the cache actions in onContextItemSelected fall back to sending DOWNLOAD
     * or DELETE intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so that no sync result repaints the list after the activity
     * has stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog and kept, because onPrepareDialog fills its fields on each
     * show and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState,
     * restored in onCreate, applied in onPrepareDialog, and reset to 0 whenever new track info is
     * shown, so fresh info starts at the top.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are written by fillStreamTrackInfo or showAudioTrackInfo and read by
     * onPrepareDialog, which hides any section whose string is null or empty. All of them survive
     * recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown
     * and read when that dialog is prepared; it is saved as a parcelable so onCreate can treat a
     * lookup in progress as pending after recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Kept so the progress dialog's cancel listener and onDestroy can cancel the running lookup.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared with a stream's URI by hasChangedHtml; when they are equal, no stream info is
     * fetched. It is saved under the key "LastBad7Html", which onCreate must read back with the
     * same spelling.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources hold feeds that need expanding. It selects the load-or-expand
     * path in onCreate and gates both the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next bind or refreshList starts track 0 if the player is free; each of those
     * paths sets it back to false once it acts.
     */
    private boolean refreshPending;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs with needRefresh set, and null again when the refresh
     * item is removed; showRefreshAction checks it before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress should be shown once the menu item exists. It is saved as
     * "StartProgressWhenActionReady" so a rotation during an expansion keeps the indicator.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved as "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
     * listeners clear it, and after recreation a true value makes onCreate request a playlist load
     * with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list and handed to the player. It is replaced when the manager
     * reports a loaded or expanded playlist, and on bind when the service already holds the same
     * playlist, in which case the service's instance is adopted.
     */
    private Playlist playlist;
    private AdHolder cacheHelper;

    /**
     * These views are looked up lazily. onStop clears seekBar and titleView so they are looked up
     * again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not read yet; onCreate fills it from ThemeColors.getDefault, and the share actions
     * use its name as fallback text.
     */
    int themeId = -1;
    /**
     * A sound request waiting on permission dialogs or the settings screen keeps its request code
     * and track index here, because the callbacks that resume it receive only the request code. -1
     * means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused so that quick successive messages replace each other's text instead
     * of queueing.
     */
    private Toast toast = null;

    /**
     * The starting value stays in place until applyThemeColors resolves a color from the theme or
     * receives a requested one.
     */
    private int accentColor = -536870913;
    /**
     * Used for the inactive look of the shuffle and repeat indicators; applyThemeColors derives it
     * from the toolbar theme and the accent color.
     */
    private int secondaryColor = -536870913;

    /**
     * Set true in onServiceConnected and false on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so that a second onStart, reached while the connection is
     * still pending, does not bind again; onStop clears it.
     */
    private boolean bindRequested = false;

    /**
     * These flags gate which entries onCreateContextMenu adds and whether onContextItemSelected
     * acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareMenuShown = true;

    /**
     * Blink phase of the current-time view; each tick of blinkTimer flips it.
     */
    private boolean textVisible = false;

    /**
     * A Handler built without arguments uses the Looper of the thread that creates it, here the
     * thread that builds the activity, so track info callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is played once, either on
     * bind or in refreshList, and then set back to -1.
     */
    private int autoPlayTrack = -1;

    private static String getEventAction()
    {
        // Lower-cases "Audio" and appends the suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets a readable description for an item.
     *
     * @param audioItem the item to describe.
     * @return the audio item description.
     */
    private String describeItem(AudioItem audioItem)
    {
        // Stays empty only when there is no item, or when the item has neither title nor URI; the
        // empty text is still wrapped by listening_to below.
        String text = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = audioItem.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = audioItem.year;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of album, artist or year is
                // present, in that order and comma-separated; for example, title "Song" with album
                // "Live" and artist "Band" gives "Song (Live, Band)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                // Streams also get their URI after a space, so shared text for a stream names its
                // address.
                if (audioItem.isStream())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                text = title;
            }
            else
            {
                // Without a title, the URI alone is the description.
                String audioUrl = audioItem.uri;
                if (audioUrl != null && audioUrl.length() > 0)
                    text = audioItem.uri;
            }
        }
        // Always formats through the listening_to string, so the returned text contains that
        // template even when text is empty.
        return getString(R.string.listening_to, text);
    }

    private void handleStoragePermission(final int requestCode, int trackIndex)
    {
        // The request is stored before anything else, because the rationale dialog's listeners and
        // onRequestPermissionsResult resume it from these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check if we have STORAGE permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // We do not have the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // We tried to request the permission once before. Ask the user if they want to have another go.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    /**
                     * Called when a user clicks one of the buttons on the confirm dialog.
                     *
                     * @param dialog the dialog being responded to.
                     * @param which the button.
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The same listener serves both buttons; which tells them apart.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Yes, we want to request the STORAGE permission again.
                                ActivityCompat.requestPermissions(Audio487767.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            // Declining clears the pending request so a later result cannot act on
                            // a stale track index.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // No, we don't want to have another go at requesting the STORAGE permission.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    /**
                     * Called when the user cancels out of the confirmation dialog box.
                     *
                     * @param dialog the dialog that was cancelled.
                     */
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // We don't want to have another go at requesting the STORAGE permission.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // We need to request STORAGE permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // The STORAGE permission is granted
            switch (requestCode)
            {
                case RINGTONE_PERMISSIONS_REQUEST:
                    // The RingtoneManager type comes from the request code.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_PERMISSIONS_REQUEST:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is done, so the pending fields go back to "none".
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends a LOAD action to the playlist manager service with the playlist file name and a
     * maximum age in milliseconds. The reply comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the second makes it expand the
     * playlist from resources instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.action.LOAD", null, this,
                Audio487767_PlaylistManager.class);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", "Audio487767_playlist.json");
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onItemClick(int positionIndex)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (positionIndex < 0)
            return;
        playTrack(positionIndex);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills in the track info fields for a live stream.
     *
     * @param item the stream's audio item.
     * @param streamInfo the stream's info, or the empty info if none is known.
     */
    private void fillStreamTrackInfo(AudioItem item, DownloadResult streamInfo)
    {
        // Compared by reference: only the DownloadResult.empty() instance counts as no info. A
        // serverStatus of 0 reads as offline, and any other value as online. Artist, album and
        // year are always cleared, so values from an earlier track do not show.
        if (streamInfo != null && streamInfo != DownloadResult.empty())
        {
            // When the stream reports a title, it goes below the item title after a blank line;
            // for example, item title "Radio" with stream title "Song" becomes "Radio", an empty
            // line, then "Song".
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getStreamTitle()
                    : item.title;
            int streamStatus = streamInfo.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline;
            // Builds five lines: online status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, joined with the platform line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(streamStatus)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the playlist item, for streams with or without info.
        trackInfoDescription = item.description;
    }

    /**
     * Called from the stream info task's listener. The task and item are cleared before posting,
     * so cancelling the progress dialog no longer tries to cancel a finished task and
     * onSaveInstanceState stops saving the item.
     */
    void showStreamTrackInfo(final AudioItem item, final DownloadResult streamInfo)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(item, streamInfo);
                    // Reset so the new info starts scrolled to the top when onPrepareDialog
                    // applies the offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Dialogs.DIALOG_TRACK_INFO);
                    hasChangedHtml(item.uri);
                }
            });
    }

    /**
     * Same hand-off as showStreamTrackInfo, for tag info read from an asset or file; the dialog
     * work is posted to the handler.
     */
    private void showAudioTrackInfo(final AudioItem item, final TrackInfo audioInfo)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);

                    // A null info result still opens the dialog, showing only the item's title and
                    // description.
                    if (audioInfo != null)
                    {
                        // An empty title from the tags falls back to the playlist item's title.
                        trackInfoTitle = audioInfo.title != null && audioInfo.title.length() > 0
                                ? audioInfo.title : item.title;
                        trackInfoArtist = audioInfo.artist;
                        trackInfoAlbum = audioInfo.album;
                        trackInfoYear = audioInfo.year;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    // Cleared so onPrepareDialog hides the stream section for non-stream tracks.
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Dialogs.DIALOG_TRACK_INFO);
                }
            });
    }

    private boolean hasChangedHtml(final String html)
    {
        // True for any non-null value that differs from lastBadHtml; while lastBadHtml is null,
        // every non-null URI counts as changed.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCachedFileThere(String fileName)
    {
        // A file counts only when the cache service is bound, the name is non-empty and the path
        // the service builds for it exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        // Stored first because the answer arrives later, through the dialog listeners and then
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            /**
             * Called when a user clicks one of the buttons on the confirm dialog.
             *
             * @param dialog the dialog being responded to.
             * @param which the button.
             */
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Yes, send the user to the WRITE_SETTINGS screen for this app.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // No, we don't want to have another go at requesting the WRITE_SETTINGS permission.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            /**
             * Called when the user cancels out of the confirmation dialog box.
             *
             * @param dialog the dialog that was cancelled.
             */
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // We don't want to have another go at requesting the WRITE_SETTINGS permission.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener handles both buttons and receives BUTTON_POSITIVE or BUTTON_NEGATIVE, while
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Makes the service use the given playlist, keeping the track it is on when the playlists match.
     *
     * @param newPlaylist the playlist to hand to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a playlist to hand over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // From here on, the index the service is on is carried into newPlaylist, unless
                // the service's playlist matches the current playlist field.
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    // A service playing some other playlist is left alone; the method returns
                    // without handing newPlaylist over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's own index is trusted only when the item at that index is the
                    // one it is playing; otherwise the playing item is looked up in newPlaylist,
                    // first by item and then by URI. For example, if the service plays item X and
                    // X sits at position 5 of newPlaylist, index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1, or one past the end of newPlaylist, leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the player's state so the list can show it, and the retry
                // counter restarts for the new list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * This interface defines static constants to be used as dialog IDs.
     */
    static interface Dialogs
    {
        /**
         * The dialog ID for the dialog which shows Track Info.
         */
        static final int DIALOG_TRACK_INFO = 2;

        /**
         * The dialog ID for the dialog which shows while track info is loading.
         */
        static final int DIALOG_GETTING_TRACK_INFO = 3;
    }

    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if (message != null)
            if (message.length() > 0)
            {
                // Created once with empty text; each later call only replaces the text and shows
                // it again.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
    }

    /**
     * Applies colors to the UI elements.
     *
     * @param requestedToolbarColor the requested toolbar color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int requestedToolbarColor)
    {
        // With -1, the accent color comes from the text color of the toolbar theme; if that theme
        // attribute does not resolve (0), accentColor keeps its previous value.
        if (requestedToolbarColor == -1)
        {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0)
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, attr));
        }
        else
            accentColor = requestedToolbarColor;
        // The secondary color starts equal to the accent and is then derived from the toolbar
        // theme when that resolves.
        secondaryColor = accentColor;

        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, attr), accentColor);

        // Play, pause, previous, next, title and both time labels take the accent color; the
        // shuffle and repeat indicators take the secondary one until updateShuffleIndicator and
        // updateRepeatIndicator recolor them by mode.
        ImageView play = findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);
        TextView timeTextCurrent = findViewById(R.id.time_current);
        if (timeTextCurrent != null)
            timeTextCurrent.setTextColor(accentColor);
        ImageView leftArrow = findViewById(R.id.prev);
        if (leftArrow != null)
            leftArrow.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView rightArrow = findViewById(R.id.next);
        if (rightArrow != null)
            rightArrow.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView timeTextTotal = findViewById(R.id.time_total);
        if (timeTextTotal != null)
            timeTextTotal.setTextColor(accentColor);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for ringtones; each failure shows its own toast. Only when all pass
     * does SetRingtoneService receive the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int itemIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            // Get the playlist.
            if (playlist != null)
            {
                // An out-of-range index gives null here and is reported as an item that could not
                // be fetched.
                AudioItem audioItem = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;

                // Was the item gotten?
                if (audioItem != null)
                {
                    // Yes, item is valid.
                    // Is item a live stream?
                    if (audioItem.type.isLiveStream())
                    {
                        // Tell user that live streams can't be used as sounds.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // A device without a phone radio can still take notification and alarm
                        // sounds; only the ringtone type is refused.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String text)
    {
        // currentTimeView is also what the blink timer toggles, so this lookup is what enables
        // blinking.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.zalvorio.musikdj2019.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receives broadcasts from the Playlist Manager and handles them.
         *
         * @param context the context where receiver was registered.
         * @param intent the broadcast intent, which contains the action and
         * extras.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced: true when a service is bound and it
                // either has no playlist or has one that isSameAs the current one. For example,
                // with no service this is false; with a service holding no playlist it is true.
                boolean serviceUsesPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                // Get repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps the loaded playlist in static state; the broadcast itself
                // carries only the action.
                Playlist loadedPlaylist = Audio487767_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The saved repeat and shuffle modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();
                    if (serviceUsesPlaylist)
                    {
                        // Hands the playlist over even in the cases where syncServicePlaylist
                        // returned early without doing so.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();

                    // A paused player gets the blinking time display back after the reload.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same flow as the loaded case, except the manager saves the expanded playlist
                // itself, since expandPlaylist asks for that.
                boolean serviceUsesPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                // Get repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio487767_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (serviceUsesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress is hidden whether or not a playlist came back.
                hideRefreshAction();
            }
            else if ("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String jsonStatus = intent.getStringExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.STATUS");
                if (jsonStatus != null)
                {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(jsonStatus);
                    switch (playlistStatus)
                    {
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
     * Registered in onStart for the player's state, now-playing text, position, track and error
     * broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives broadcasts from the Audio Player Service and handles them.
         *
         * @param context the context where receiver was registered.
         * @param intent the broadcast intent, which contains the action and
         * extras.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about some other playlist are dropped, so another screen's playback never
            // changes these controls.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.zalvorio.musikdj2019.broadcast.STATE_CHANGED".equals(action))
            {
                // Yes, the broadcast is changed state of a player. Get the player type and state.
                String stateName = intent.getStringExtra("com.zalvorio.musikdj2019.extra.STATE");
                intent.getIntExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                        // Preparing shows the pause button and resets the seek bar and time to
                        // zero before the new track starts.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // Update the seek bar in order to update current and total times.
                        updateSeekBar();

                        // Update controls.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Update controls.
                        updatePlayPauseButtons(false);
                        // Paused makes the current time blink until playback resumes or stops.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change so rows reflect the new player
                // state; recyclerView is used without a null check here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.zalvorio.musikdj2019.broadcast.POSITION_CHANGED".equals(action))
            {
                // Yes, the broadcast is changed position of a player. Change the seek bar's progress.
                if (seekBar != null)
                {
                    // The position goes both to the seek bar, whose maximum updateSeekBar set from
                    // getDuration, and to the formatted time label.
                    int seekPosition = intent.getIntExtra("com.zalvorio.musikdj2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.zalvorio.musikdj2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Yes, the broadcast is that now-playing text changed. Set the message in the appropriate view.
                String message = intent.getStringExtra("com.zalvorio.musikdj2019.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; text arriving while the player is
                // stopped and a real title is showing is blanked instead.
                if (message == null || message.length() == 0)
                    message = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    message = "";
                setTrackTitle(message);
            }
            else if ("com.zalvorio.musikdj2019.broadcast.TRACK_CHANGED".equals(action))
            {
                // Yes, the broadcast is that the track changed.
            }
            else if ("com.zalvorio.musikdj2019.broadcast.ERROR".equals(action))
            {
                // Yes, the broadcast is that there is a user-visible error.
                String message = intent.getStringExtra("com.zalvorio.musikdj2019.extra.ERROR_MESSAGE");
                // Errors take the place of the track title.
                if (message != null)
                    setTrackTitle(message);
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
     * An Asynchronous Task that looks at the Cache and makes any needed updates
     * to cache items.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio487767 activity; // UI that will be updated upon completion

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Pinned files are counted usable only on Wi-Fi, while queued downloads may start
                // on any connection.
                boolean canUseCache = NetworkUtils.isWifi();
                boolean canDownload = NetworkUtils.isOnline();

                if (activity.audioService != null)
                {
                    // When another playlist is playing, the current item is a placeholder from
                    // AudioItem.empty(), so isCurrent below is meant to be false for every row.
                    boolean currentPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass so that onStop's cancel ends it
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Is item's URI in the cache?
                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                // Yes. Make any needed corrections to the item's status.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry loses its pin when the cache can't be used or its
                                // file is gone.
                                if (cacheItem.cached)
                                {
                                    // Item is pinned.
                                    if (!(canUseCache && activity.isCachedFileThere(cacheItem.filename)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    if (canUseCache && activity.isCachedFileThere(cacheItem.filename))
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.State.NONE);
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // Queued entries start downloading only when online, and only if
                                // the item is downloadable and not a live stream.
                                if (canDownload && state == CacheItem.State.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.startDownload(item.uri);
                                }
                                else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!currentPlaylistPlaying || !isCurrent))
                                {
                                    // Item may have stopped playing.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }

                            // Is the audio service playing this URI now?
                            if (currentPlaylistPlaying && isCurrent)
                            {
                                CacheItem.State state;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        state = CacheItem.State.STREAMING;
                                    else
                                        state = CacheItem.State.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    state = CacheItem.State.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player, only the pinned and downloaded flags are corrected;
                    // the continue statements skip rows that need no change, so changed stays
                    // false for them.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;

                            // Is item's URI in the cache?
                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                // Yes. Make any needed corrections to the item's status.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    // Item is pinned.
                                    if (canUseCache && activity.isCachedFileThere(cacheItem.filename))
                                        continue;
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED)
                                        continue;
                                    if (canUseCache && activity.isCachedFileThere(cacheItem.filename))
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.State.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // Autoboxed to a Boolean, which onPostExecute casts and unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Something changed in the cache, so repaint the list view.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio487767_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource, not from code.
        String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Takes the result from asking the user to grant WRITE_SETTINGS permission
     * and either performs the original request or aborts by clearing out the
     * saved request variables.
     *
     * @param requestCode the request code for the activity.
     * @param resultCode the result code returned when the activity finished.
     * @param data the result data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // 50 is the request code requestWriteSettingsPermission used to open the settings
            // screen.
            case 50:
            {
                // Was WRITE_SETTINGS permission granted?
                if (canWriteSettings())
                {
                    // Yes, carry on with the saved request.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
                else
                {
                    // No, WRITE_SETTINGS permission was denied by the user. Clear the current request.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        // The superclass sees every result, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Did the play button get pressed?
            if (id == R.id.play)
            {
                // Yes, start playing.
                if (audioService != null)
                {
                    // Set the playlist to be played.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // Start (or reactivate) the service.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service only while it holds this playlist; otherwise
                // they just move the playlist's current index and redraw the list.
                if (isCurrentPlaylistPlaying())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than
                // SEQUENTIAL counts as on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode)
                {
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
     * Handles the user's single-click of a context menu item. The item ID is
     * the index of the list item that was clicked.
     *
     * @param item the item that was clicked.
     * @return true if the click was handled, false so pass the click on to Android.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist index, because onCreateContextMenu adds each entry with the
        // row position as its id; the group id picks the action.
        int index = item.getItemId();
        // Check if the user selected one of the options we presented.
        if (index != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        // The index is not checked here; onCreateContextMenu only adds entries for
                        // valid positions.
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            // The dialog starts getting the track info when it is prepared.
                            gettingTrackInfoItem = selectedItem;
                            showDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_RINGTONE:
                    // Sound actions check WRITE_SETTINGS first and storage second. The index
                    // travels as the second argument and ends up in pendingTrackIndex.
                    if (ringtoneEnabled)
                    {
                        // Does the app have permission to change the ringtone setting?
                        if (canWriteSettings())
                            handleStoragePermission(RINGTONE_PERMISSIONS_REQUEST, index);
                        else
                            // Ask the user to approve WRITE_SETTINGS permission.
                            requestWriteSettingsPermission(RINGTONE_PERMISSIONS_REQUEST, index);
                    }
                    break;

                case CONTEXT_MENU_GROUP_SOUND:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            handleStoragePermission(NOTIFICATION_SOUND_PERMISSIONS_REQUEST, index);
                        else
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSIONS_REQUEST, index);
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            handleStoragePermission(ALARM_SOUND_PERMISSIONS_REQUEST, index);
                        else
                            requestWriteSettingsPermission(ALARM_SOUND_PERMISSIONS_REQUEST, index);
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    // Did the user select the Share option?
                    if (shareEnabled)
                    {
                        // Yes, share the selected item.
                        Intent shareWithIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                // describeItem always returns the listening_to text, so the
                                // theme-name fallback below is used only if that formatted text is
                                // empty.
                                String message = describeItem(audioItem);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, ThemeColors.getName(this, themeId));
                                shareWithIntent = new Intent(Intent.ACTION_SEND);
                                shareWithIntent.setType("text/plain");
                                shareWithIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareWithIntent != null)
                            startActivity(shareWithIntent);
                    }
                    break;

                case CONTEXT_MENU_GROUP_PLAY_NOW:
                    // Download the item, then play it.
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // Two fresh IdGenerator values are taken, one for the play intent and
                            // one for the load intent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            // The play intent names the track, the playlist id, the manager
                            // prefix, the title when present, and a pending load intent for the
                            // playlist file, all for the service to use when the download
                            // finishes.
                            Intent playIntent = new Intent("com.zalvorio.musikdj2019.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio487767_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.zalvorio.musikdj2019.extra.TITLE", title);
                            Intent loadIntent = Audio487767_PlaylistManager.createLoadIntent(this, "Audio487767_playlist.json");
                            playIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // With flags 0, a PendingIntent whose intent matches an existing one
                            // in action, data and component comes back as that existing one, old
                            // extras included, because extras are not compared. The fresh request
                            // code from IdGenerator.next() is what tells this tap's play intent,
                            // with its own TRACK_INDEX, apart from an earlier one.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null)
                            {
                                // With the cache service bound, the download is asked for
                                // directly, along with the autoplay intent; otherwise the same
                                // request goes as a DOWNLOAD intent with AUTOPLAY set.
                                if (audioCacheService != null)
                                    audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                                else
                                {
                                    Intent downloadIntent = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventAction();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CACHE:
                    // Did the user select the Cache option?
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Caching is offered only for downloadable items that are not live
                        // streams; a plain download is queued with no autoplay.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // Did the app create a Cache Service?
                            if (audioCacheService == null)
                            {
                                // No. Send an intent to queue the download.
                                Intent downloadIntent = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else
                                // Yes. Have the Cache Service queue the download.
                                audioCacheService.startDownload(selectedItem.uri);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CANCEL_CACHE:
                    // Cancelling needs the bound cache service; with no binding, nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                            audioCacheService.cancelDownload(selectedItem.uri);
                    }
                    break;

                case CONTEXT_MENU_GROUP_PLAY:
                // Group 15 is handled exactly like Play.
                case 15:
                    playTrack(index);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_GROUP_PAUSE:
                    // Is the item the one that's playing?
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    // Is the item the one that's playing?
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case CONTEXT_MENU_GROUP_UNLOAD:
                    if (audioService != null && playlist != null)
                    {
                        // Unload rewinds the track when it is the one playing and sets its cache
                        // size to 0; for any other row, only the size is reset, and only with the
                        // cache service bound.
                        boolean playlistChanged = false;
                        // If the indicated item is playing, rewind it.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            playlistChanged = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            playlistChanged = true;
                        }

                        // Was the playlist changed?
                        if (playlistChanged)
                        {
                            // Yes, so we must redisplay it.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DELETE:
                    // Did the user select the Delete option?
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            // Did the app create a Cache Service?
                            if (audioCacheService == null)
                            {
                                // No. Send an intent to delete the item from the cache.
                                Intent deleteIntent = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                            else
                                // Yes. Have the Cache Service delete the item.
                                audioCacheService.deleteCached(selectedItem.uri);
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass, which decides the return value.
                    return super.onContextItemSelected(item);
            }

            // We handled the selection.
            return true;
        }

        // The user did not select one of the options we presented, so let Android handle it.
        return super.onContextItemSelected(item);
    }

    /**
     * Creates the context menu items for a list item.
     *
     * @param menu the context menu being shown.
     * @param position the index of the list item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Is this item in the playlist?
        if (playlist != null && playlist.isValidIndex(position))
        {
            // The track info entry needs a real item; a null item gets the generic header and no
            // track info entry, but the other entries are still added.
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Every entry uses the row position as its item id, which is how
                // onContextItemSelected gets the index back.
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, CONTEXT_MENU_ORDER, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone option is only shown on telephone devices.
            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, CONTEXT_MENU_ORDER, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(CONTEXT_MENU_GROUP_SOUND, position, CONTEXT_MENU_ORDER, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, CONTEXT_MENU_ORDER, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, CONTEXT_MENU_ORDER, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get an instance of the Local Broadcast Manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio487767_activity_title);

        // The controls are inflated into the stub; with NO_ID as the inflated id, the inflated
        // view keeps the id from its own layout.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        // If there are ImageButtons, set up their listeners.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // The layout must contain the recycler view; later code calls it without a null check.
        recyclerView = findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If the theme ID is unset, read it.
        if (themeId == -1)
            themeId = ThemeColors.getDefault(this);

        // True when the track info dialog was showing or a lookup was in progress before
        // recreation.
        boolean trackInfoPending;

        // Get the saved instance state if there was one.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Each key read here pairs with one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get text for status.
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text so the controls do not flash the no_track text before the
            // player reports.
            if (statusText != null)
                setTrackTitle(statusText);

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        // Get the autoplay track.
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no autoplay was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // If the manager is already loading or expanding, its reply broadcast will arrive later,
        // so only the flags are set here.
        if (!Audio487767_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Does the playlist have any feeds?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio487767_track_types, R.array.Audio487767_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // Load the saved playlist; force a reload when track info is pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Without feeds, the playlist is built straight from the resource arrays and shown
                // at once, with no manager round trip. The name (the folder) is the same string that
                // expandPlaylist uses.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Audio487767/playlist_6";
                Playlist.PlaylistBuilder tracksExpander = expander.fromResources(this, R.array.Audio487767_track_files,
                        R.array.Audio487767_track_titles, R.array.Audio487767_track_descriptions,
                        R.array.Audio487767_track_types);

                // Fill in other requested attributes.
                tracksExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // The saved modes are applied before build so the playlist starts in them.
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();

                // Remember the activity's class name.
                tracksExpander.id = getClass().getName();

                // Create the playlist.
                playlist = tracksExpander.build();
                // Shows the list at once, and also runs any autoplay request if the service is
                // already bound.
                refreshList();
            }
        }
        else
        {
            // After recreation, the flags come from the saved state instead.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio487767_track_types, R.array.Audio487767_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows progress while the manager expands, since its PLAYLIST_EXPANDED or ERROR reply
            // is what hides it.
            if (Audio487767_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display's current rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Resolves colors from the theme now; onToolbarSwatchReady may apply them again later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // These are managed dialogs: each one is created once per id and reused until
        // removeDialog, while onPrepareDialog fills it before each show.
        switch (id)
        {
            case Dialogs.DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Dismissing by OK or cancel clears the flag so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case Dialogs.DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // If the user canceled out, cancel getting the track info.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        // Return the requested dialog.
        return dialog;
    }

    /**
     * Creates the app's options menu.
     *
     * @param menu the menu to which our options should be added.
     * @return true if menu creation succeeded, false if not.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Get the inflater for our options menu resource file.
        MenuInflater inflater = getMenuInflater();

        // Create the menu from the resource file.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, the share item is forced into the action bar with its own icon.
        if (shareMenuShown)
        {
            // Show the share menu item in the action bar.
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
            menu.removeItem(R.id.share);

        // The refresh item exists only for expandable playlists; needRefresh was set in onCreate
        // or restored from state.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If we should show a progress bar, do so.
            if (progressRunning)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels any info lookup so its callback cannot post dialog work to a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the user's single-click of an options menu item.
     *
     * @param item the item that was clicked.
     * @return true if the click was handled, otherwise the superclass's result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // There is no current track to scroll to.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt.
                savePosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all:
                // Without a playlist, the repeat choices fall through to the superclass.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.share:
            {
                String message = "";
                // Is there a track in the audio service?
                if (audioService != null && audioService.hasTrack())
                {
                    // Yes, create a description of what is playing.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Describe the playlist's current item.
                    message = describeItem(playlist.getCurrentItem());
                }
                // Fallback so the shared text is never empty.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, ThemeColors.getName(this, themeId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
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
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            default:
                handled = false;
        }

        // If we did not handle the menu item, pass it to the super class for handling.
        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll position, the player state and the current track each time the activity
        // leaves the foreground.
        savePosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case Dialogs.DIALOG_TRACK_INFO:
                // Each of the five sections, artist, album, year, stream details and description,
                // is shown with its heading and divider only when its text is non-empty, and
                // hidden with GONE otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Scrolling is posted so it runs later on the UI thread, after the
                                // description text has been set.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case Dialogs.DIALOG_GETTING_TRACK_INFO:
                // Copied into a final local so the listeners below can capture it.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null)
                {
                    // A live stream's info is fetched only when its URI differs from lastBadHtml.
                    // Otherwise the dialog opens with DownloadResult.empty(), which
                    // fillStreamTrackInfo shows without listener details.
                    if (item.type.isLiveStream())
                    {
                        // This item is a live stream; fetch its stream info if it may have changed.
                        if (hasChangedHtml(item.uri))
                        {
                            gettingTrackInfoItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.DownloadListener()
                            {
                                @Override
                                public void onDownloaded(DownloadResult streamInfo)
                                {
                                    showStreamTrackInfo(item, streamInfo);
                                }

                                @Override
                                public void onError(String html, int errorCode)
                                {
                                }
                            });
                            // Stored so cancel and onDestroy can stop the lookup.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else
                            showStreamTrackInfo(item, DownloadResult.empty());
                    }
                    else
                    {
                        gettingTrackInfoItem = item;
                        InfoCallback audioInfoListener = new InfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo audioInfo)
                            {
                                showAudioTrackInfo(item, audioInfo);
                            }
                        };
                        // Assets are opened through the AssetManager, after prefixing the playlist
                        // folder; for example, folder "music" with uri "a.mp3" opens
                        // "music/a.mp3".
                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(audioInfoListener);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String assetName = item.uri;
                                if (playlist != null)
                                {
                                    String assetFolder = playlist.folder;
                                    if (assetFolder != null && !"".equals(assetFolder))
                                        assetName = assetFolder + "/" + assetName;
                                }
                                // Open the desired asset. This file path should look like "folder/filename.extension".
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            }
                            catch (IOException e)
                            {
                                // On failure the lookup is dropped and the progress dialog
                                // removed, without showing any info.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                            }
                        }
                        else
                        {
                            // Any other track is read from its URI by the file info task.
                            FileInfoTask audioFileInfoTask = new FileInfoTask(audioInfoListener);
                            trackInfoTask = audioFileInfoTask;
                            audioFileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // Checks the radio item that matches the current mode; both modes are read from
                // preferences first.
                MenuItem shuffleItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        // Check the current repeat mode.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatItem = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(repeatItem);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback issued after application requests permission to access external storage.
     *
     * @param requestCode the request code.
     * @param permissions the array of permissions requested.
     * @param grantResults the result of each request for permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_PERMISSIONS_REQUEST:
                // Was STORAGE permission granted?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
                // Was STORAGE permission granted?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_SOUND_PERMISSIONS_REQUEST:
                // Was STORAGE permission granted?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, including those passed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
        // expansion, a SAVED one reloads with a 24-hour max age, and any other status does
        // nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio487767_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item is saved only while a lookup is pending, so onCreate can tell a lookup in
        // progress from none.
        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Get player type to use.
        playerType = PodcastPreferences.getPlayerType(this);

        // If we are not bound to the service yet and a bind is not ongoing, bind now.
        if (!serviceBound && !bindRequested)
        {
            // Request a bind.
            bindRequested = true;

            // The bind intent carries the START action and player type 0; the service reference
            // arrives later in serviceConnection.
            Intent intent = new Intent("com.zalvorio.musikdj2019.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // If we don't have a local broadcast receiver, create and register one.
        if (audioServiceReceiver == null)
        {
            // Create a filter for player service broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.zalvorio.musikdj2019.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalvorio.musikdj2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalvorio.musikdj2019.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalvorio.musikdj2019.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalvorio.musikdj2019.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Start receiving service broadcasts.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // If we don't have a local broadcast receiver, create and register one.
        if (setRingtoneReceiver == null)
        {
            // Create a filter for setRingtoneService broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalvorio.musikdj2019.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Start receiving setRingtoneService broadcasts.
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // If we don't have a local broadcast receiver, create and register one.
        if (playlistManagerReceiver == null)
        {
            // Create a filter for playlist manager broadcasts.
            IntentFilter intentFilter = new IntentFilter(
                    "com.zalvorio.musikdj2019.Audio487767.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Start receiving playlist manager broadcasts.
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Update the seek bar's status.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Make sure the playlist is saved.
        if (playlistExpandable && !Audio487767_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If we're currently bound to the audio player service, now's the time to unbind.
        if (serviceBound || bindRequested)
        {
            // Unbinds a connection that arrived or is still pending. The flags are reset so the
            // next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // bindRequested is cleared only here, after both connections are handled.
        if (cacheBound || bindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            bindRequested = false;
        }

        // If we have an audioServiceReceiver, stop receiving broadcasts.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // If we have a setRingtoneReceiver, stop receiving broadcasts.
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // If we have a playlistManagerReceiver, stop receiving broadcasts.
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Make sure these views re-acquire their resources when the activity starts.
        titleView = null;
        seekBar = null;

        // Hide the refresh action.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int requestedToolbarColor)
    {
        // -1 means no swatch color was found, so the controls keep their background.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        // Passes the requested toolbar color on; -1 there makes applyThemeColors take the color
        // from the theme.
        applyThemeColors(requestedToolbarColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout for the base activity.
        setContentView(R.layout.audio_main);
    }

    /**
     * Callback for service binding, passed to bindService().
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        /**
         * Gets called when the service is connected.
         *
         * @param className the name (component) of the Audio Player Service.
         * @param binder a binder used to communicate with the service.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Get a reference to the service so we can call its public methods.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A playlist already paused in the service resumes blinking as soon as the screen
            // binds.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that isSameAs this one, the service's
                // instance is adopted so the list and the player share one object; if it holds an
                // empty playlist or none, this one is handed over. A different non-empty playlist
                // is left playing.
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    // The service already has this playlist, so use its copy.
                    if (playlist.isSameAs(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                else
                {
                    // The service has no playlist, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // If the autoplay track has been set, start playing the specified track now.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are refreshed because getRepeatMode and getShuffleMode can now fall back
            // to the service.
            updateModeIndicators();
        }

        /**
         * Called when the Audio Player Service is disconnected.
         *
         * @param className the name of the component that was associated with the connection.
         */
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Callback for cache binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        /**
         * Gets called when the service is connected.
         *
         * @param className the name (component) of the Audio Cache Service.
         * @param serviceBinder a binder used to communicate with the service.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // Get a reference to the service so we can call its public methods.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            // The cache file is switched first, then this activity's cache file is loaded and
            // merged; the calls are made in that order.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio487767_cache.dat");
        }

        /**
         * Called when the Audio Cache Service is disconnected.
         *
         * @param className the name of the component that was associated with
         * the connection.
         */
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    private void savePlaylist()
    {
        // The intent carries only the file name; the playlist itself goes through the manager's
        // static current playlist, which must be set before the service starts.
        Intent intent = new Intent("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.action.SAVE", null, this,
                Audio487767_PlaylistManager.class);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", "Audio487767_playlist.json");
        Audio487767_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist shell with name, load mode, modes and id, then has the manager fill
     * it from the resource arrays and save it. The reply is a PLAYLIST_EXPANDED or ERROR
     * broadcast, and progress stays shown until one arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zalvorio.musikdj2019.Audio487767.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio487767_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        // Same name (folder) string as the playlist built in onCreate.
        expander.name = "Audio487767/playlist_6";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        // Remember the activity's class name.
        expander.id = getClass().getName();

        // The shell is stored as the manager's current playlist before the service starts, since
        // the intent carries only resource ids.
        Audio487767_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487767_track_files);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487767_track_titles);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio487767_track_descriptions);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio487767_track_types);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", "Audio487767_playlist.json");
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Updates the seek bar and time once, then posts itself again a second later for as long as
     * the service reports it is playing; once playback stops, the chain ends.
     */
    private Runnable progressRunnable = new Runnable()
    {
        /**
         * Updates the seek bar and current time display while playing.
         */
        @Override
        public void run()
        {
            // Don't continue unless the audio service is available.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Updates the seek bar, times, track title and play/pause buttons from the audio service.
     */
    private void updateSeekBar()
    {
        // The seek bar is looked up again on each call, since onStop clears it.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Do we have an audio service and is the current playlist playing?
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The seek bar's maximum is the track duration, so the positions set on it are
                    // in the service's own units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the player only when no title view is cached
                    // yet, there is no status text, or the status shows no_track, so an error
                    // message already on screen is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getCurrentPosition();
                    String currentPositionAsString;
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentPositionAsString = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentPositionAsString = "0:00";
                    }
                    setCurrentTime(currentPositionAsString);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // The listener is installed again on each update; only drags by the user seek, and
                // only while this playlist is the one in the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                                // Tell the service where to seek to.
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The current playlist is not being played.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetSeekBar()
    {
        // Only the position and time are reset; the maximum and the title are left alone.
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            // The local playlist is reshuffled whenever SHUFFLE is chosen.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy is shuffled only when there is no local playlist or matches
            // reports a different one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.matches(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Saved under PLAYLIST_MODE, which loadShufflePref reads back with valueOf; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Has the audio service play the given track of the playlist.
     */
    private void playTrack(int trackIndex)
    {
        // Remember which track to play.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // Get the desired item, if possible.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // Plays only when the adapter has an item at that index and a service is bound.
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null)
        {
            // Set the playlist to be played.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // Start (or reactivate) the service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Reset title view so it can be filled in again.
            titleView = null;

            // If we are not bound to the service yet, bind now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            // We were already bound to the service, so update the seek bar.
            updateSeekBar();
        }
    }

    protected void refreshList()
    {
        if (recyclerView == null)
            return;

        // Make sure the adapter is up to date.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio487767));
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Set the scroll position back to where it was.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // If an autoPlayTrack number was provided, start playing that track now.
            if (autoPlayTrack >= 0)
            {
                // Autoplay starts only when the player is stopped, or paused on another playlist;
                // for example, a player paused on this playlist is not restarted. The request is
                // consumed either way.
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without an autoplay or refresh request, nothing is played.
                if (!refreshPending)
                    return;
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
                    playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Gets the preferences used for the audio settings.
     *
     * @return the preferences or null.
     */
    private SharedPreferences getPrefs()
    {
        // A named preferences file separate from getPreferences, which holds the list position.
        SharedPreferences prefs = getSharedPreferences("com.zalvorio.musikdj2019.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Gets the repeat mode from shared preferences, the playlist or the service.
     *
     * @return the repeat mode setting.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // loadRepeatPref returns null only when getPrefs does; otherwise it defaults to OFF, so
        // the saved preference wins over the playlist's and the service's mode.
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Gets the shuffle mode from shared preferences, the playlist or the service.
     *
     * @return the shuffle mode setting.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // As with repeat, the playlist and service fallbacks apply only when no preferences object
        // is returned.
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service, the playlist, the indicator and the preferences are all updated, so every
        // reader sees the same mode.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so choosing from the menu shows no toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton switchView = findViewById(R.id.indicator_shuffle);
        if (switchView != null)
        {
            switch (shuffleMode)
            {
                // Sequential shows the plain shuffle icon in the secondary color; shuffle keeps
                // the icon and switches to the accent color.
                case SEQUENTIAL:
                    switchView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    switchView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    switchView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    switchView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    switchView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView switchView = findViewById(R.id.indicator_repeat);
        if (switchView != null)
        {
            switch (repeatMode)
            {
                // OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one
                // icon in the accent color, and ALL_TRACKS the plain icon in the accent color.
                case OFF:
                    switchView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    switchView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    switchView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    switchView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    switchView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    switchView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    switchView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    switchView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    switchView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators()
    {
        // The modes are read from preferences first, so the indicators follow the saved settings.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking()
    {
        // Stopping also forces the time visible so it is never left hidden mid-blink; with no time
        // view yet, nothing happens.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time's visibility on each tick.
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // textVisible starts false, so the ticks go: hide, show, hide, and so on.
                if (textVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before Android 6.0 there is no runtime check for writing system settings, so writing is
        // assumed allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone
        // radio.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        // Only a read-write mount counts; a read-only mount is reported as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getSoundTypeName(int ringtoneType)
    {
        int nameId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                // Any type other than ringtone, notification or alarm throws; for example, type 99
                // gives "Invalid type: 99".
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameId);
    }

    private void setTrackTitle(String text)
    {
        // The status text is updated even when the view is missing, so it is still saved and
        // compared later.
        statusText = text;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing this playlist; exactly one of the two buttons is visible
        // after each call.
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // getPreferences uses a file private to this activity; with no saved index, the list
            // scrolls to the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void savePosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION comes back when no row is fully visible, and is stored as 0.
            int topView = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topView == RecyclerView.NO_POSITION)
                topView = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    // Record the result.
                    editor.putInt("listIndex", topView);

                    // Save the player state and current playlist track.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            // Expands the refresh item's action view and clears the deferred request.
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else
            // Show it once the menu item exists.
            progressRunning = true;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        // The deferred request is cleared even when no menu item exists yet.
        progressRunning = false;
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds this playlist, whether it is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Group ids for context menu entries; onContextItemSelected switches on them.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_CACHE = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_UNLOAD = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    private static final int CONTEXT_MENU_ORDER = 0;
    /**
     * These request codes go to both requestPermissions and pendingRequestCode, and
     * onRequestPermissionsResult maps them back to a RingtoneManager type.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSIONS_REQUEST = 3;
}
