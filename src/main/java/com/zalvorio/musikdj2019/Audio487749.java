/*
 * Activity screen that shows one playlist of tracks, plays them through a bound AudioService and
 * tracks downloads through a bound AudioCacheService. The playlist is either built directly from
 * resource arrays in onCreate, or loaded and expanded by Audio487749_PlaylistManager, whose
 * results come back as local broadcasts that PlaylistManagerReceiver installs into the playlist
 * field, the adapter and the service. Both services are bound in onStart and unbound in onStop,
 * and the three receivers are registered and removed at the same points. Playback state flows back
 * through AudioServiceReceiver and the once-a-second progressRunnable into the seek bar, the time
 * labels and the play/pause buttons. Context-menu actions cover track info dialogs, ringtone
 * setting behind the write-settings and storage permission steps, sharing and cache operations,
 * and shuffle and repeat modes are kept in shared preferences.
 */
package com.zalvorio.musikdj2019;

import android.app.PendingIntent;
import android.os.Build;
import android.widget.SeekBar;
import android.media.RingtoneManager;

public class Audio487749 extends AndromoActivity implements android.view.View.OnClickListener, com.zalvorio.musikdj2019.TrackListAdapter.ItemClickListener, com.zalvorio.musikdj2019.TrackListAdapter.ContextMenuCreator
{
    private static boolean sAudioModeFlag = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached with the material style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means no theme color has been chosen yet. onCreate replaces it with
     * ThemeColors.getDefault, and both share paths pass it to ThemeColors.getName to build
     * fallback share text.
     */
    int themeColor = -1;
    /**
     * Last swatch color other than -1 received by onToolbarSwatchReady; it is painted as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Playlist shown in trackList. After onServiceConnected it may be the very object held by
     * AudioService, and the playlist manager broadcasts replace it wholesale, so code must re-read
     * this field rather than hold its own reference across those events.
     */
    private com.zalvorio.musikdj2019.Playlist playlist;
    /**
     * True when the track resource arrays must be expanded by the playlist manager. It chooses the
     * load path in onCreate, gates saving in onStop and reloading in onRestart, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Read by onCreateOptionsMenu to decide whether the refresh item stays in the menu; it follows
     * playlistExpandable when the playlist is built or loaded.
     */
    private boolean needRefreshAction;
    /**
     * Set by showRefreshItem when progress is requested before the refresh menu item exists, so
     * onCreateOptionsMenu can replay the request. Cleared once the progress is shown or hidden,
     * and saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Cancelled and cleared in onStop so a background cache pass does not outlive the visible
     * screen.
     */
    private com.zalvorio.musikdj2019.Audio487749.CacheSyncTask cacheSyncTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;
    /**
     * View inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private android.view.View trackInfoView;
    /**
     * Scroll offset of the description in the track info dialog. onPrepareDialog restores it with
     * a posted scrollTo, and it is reset to 0 whenever fresh info is loaded.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog, filled by showTrackInfo or the id3 callback and saved and
     * restored across recreation. An empty or null value hides the matching row in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. Non-null means a fetch is in progress; a
     * saved non-null value also makes onCreate use a max age of 0 for the playlist load.
     */
    com.zalvorio.musikdj2019.AudioItem gettingTrackInfo;
    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    com.zalvorio.musikdj2019.TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose info fetch failed. It is written in the StreamInfoTask listener
     * and read by isNewBadHtml and onSaveInstanceState, which is why it is volatile.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be showing. Its OK button and cancel clear it, and it is saved so
     * the dialog contents survive recreation.
     */
    boolean showingTrackInfo;
    /**
     * Request code 1, 2 or 3 of a ringtone action that is waiting for a permission, or -1 when
     * nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * List position of the track for that pending action, despite the name, or -1 when nothing is
     * pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Overwritten in every onStart from PodcastPreferences.
     */
    private com.zalvorio.musikdj2019.PlayerType playerType = com.zalvorio.musikdj2019.PlayerType.STREAM;
    /**
     * Created once by showToast and then reused with new text for each message.
     */
    private android.widget.Toast toast = null;
    /**
     * Tint for active controls. applyThemeColors overwrites it; when -1 is passed in and no
     * toolbar theme resolves, it keeps its current value, which on the first call is this start
     * value.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from primaryColor in
     * applyThemeColors.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set by the connection callback. serviceBinding marks that a bind was already
     * requested, so onStart does not issue a second one; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Feature switches read by onCreateContextMenu and onContextItemSelected; each one gates one
     * context-menu action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean showShareAction = true;
    /**
     * Visibility phase of the current-time label, flipped on every blink tick.
     */
    private boolean blinkState = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks
     * change dialogs and fields on that thread.
     */
    private final android.os.Handler handler = new android.os.Handler();
    protected android.support.v7.widget.RecyclerView trackList;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the start intent's AutoPlayTrack extra, or -1 for none. It is served by
     * refreshList or onServiceConnected, whichever first has both a playlist and the service, and
     * is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start playing at track 0, served and cleared in the same two places as
     * autoPlayTrack.
     */
    private boolean startFromFirst;
    /**
     * Each receiver is registered with broadcastManager in onStart and unregistered and nulled in
     * onStop; the null checks keep registration to one per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Dropped when the cache service disconnects.
     */
    private com.zalvorio.musikdj2019.AdHolder pendingRequest;
    /**
     * Refresh item whose action view shows loading progress. It is null before the menu is built
     * or when the item was removed because no refresh action is needed.
     */
    private android.view.MenuItem refreshMenuItem;
    private android.widget.SeekBar seekBar;
    private android.widget.TextView currentTimeView;
    private android.widget.TextView totalTimeView;
    private android.widget.TextView titleView;
    private android.widget.ImageButton playButton;
    private android.widget.ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, saved across recreation. updateSeekBar and
     * AudioServiceReceiver compare it with R.string.no_track to decide whether to replace or clear
     * the title.
     */
    private String statusText;
    /**
     * Set from the binder in serviceConnection; onDestroy nulls it, so every use checks for null.
     */
    private com.zalvorio.musikdj2019.AudioService audioService;
    private com.zalvorio.musikdj2019.AudioCacheService cacheService;
    private android.content.ServiceConnection serviceConnection = new android.content.ServiceConnection()
    {
        // Called when the bind from onStart or playTrack completes. It stores the service, redraws
        // the seek bar, restarts blinking if the service is paused on this playlist, reconciles
        // the playlist with the service's, serves any pending auto-play and refreshes both mode
        // icons.
        @Override
        public final void onServiceConnected(android.content.ComponentName className, android.os.IBinder service)
        {
            // The binder carries the service in serviceReference, so the bound service must hand
            // out a ServiceBinder for this cast to work.
            audioService = (com.zalvorio.musikdj2019.AudioService) ((com.zalvorio.musikdj2019.ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, the times and the buttons now that the service state can be
            // read.
            updateSeekBar();

            // If audio is paused, show the playback indicator
            if(audioService!=null&&isPlayingThisPlaylist()&&audioService.getState()==com.zalvorio.musikdj2019.AudioService.PlaybackState.Paused)
            {
                if(blinkTimer!=null)
                    blinkTimer.start();
            }

            // Sync playlist with service
            if(playlist!=null&&audioService!=null)
            {
                // Three outcomes follow. A service with no or an empty playlist gets ours with
                // auto play off; a service holding the same playlist hands us its instance; a
                // service holding another playlist is left alone and our list stays local.
                com.zalvorio.musikdj2019.Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist, set the service playlist to ours
                if(servicePlaylist==null||servicePlaylist.size()==0)
                {
                    audioService.setPlaylist(playlist);
                    // retryCount is reset each time the service receives a playlist or a play
                    // request from this screen.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Use the service's playlist when it is the same as ours
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's instance makes the activity and the service share
                        // one Playlist object, so index and mode changes are seen by both.
                        // setShuffleMode relies on this through matches.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance as well, so the rows read
                        // index changes from the same object that the service updates.
                        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                        if(adapter!=null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending start request is served here when the service arrives after the
                // playlist; refreshList serves it when the playlist arrives second. Example:
                // launched with AutoPlayTrack 3 and the service bound later, track 3 plays here
                // and both flags are cleared.
                if(autoPlayTrack>=0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack=-1;
                    startFromFirst=false;
                }
                else if(startFromFirst)
                {
                    playTrack(0);
                    startFromFirst=false;
                }
            }
            // Icons show the saved modes, which need the playlist or the service only as a
            // fallback.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(android.content.ComponentName name)
        {
            serviceBound=false;
        }
    };
    private android.content.ServiceConnection cacheConnection = new android.content.ServiceConnection()
    {
        // Runs on each cache bind, and onStart binds again after every onStop, so the file switch
        // and the merge happen on every start.
        @Override
        public final void onServiceConnected(android.content.ComponentName className, android.os.IBinder service)
        {
            cacheService = (com.zalvorio.musikdj2019.AudioCacheService) ((com.zalvorio.musikdj2019.ServiceBinder) service).serviceReference.get();
            cacheBound=true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio487749_cache.dat");
        }

        // A disconnect drops any ad request held in pendingRequest together with the bound flag.
        @Override
        public final void onServiceDisconnected(android.content.ComponentName name)
        {
            cacheBound=false;
            pendingRequest=null;
        }
    };
    /**
     * Tick action for the paused indicator: each run flips the current-time label between visible
     * and invisible. It is started for paused states and ended by stopBlinking, which leaves the
     * label visible.
     */
    private com.zalvorio.musikdj2019.BlinkController blinkTimer = new com.zalvorio.musikdj2019.BlinkController(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    if(currentTimeView!=null)
                    {
                        currentTimeView.setVisibility((blinkState) ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                        blinkState=!blinkState;
                    }
                }
            }
    );
    /**
     * Polls the service once a second. A position of -1 shows 0:00, any other position moves the
     * bar and the label. The runnable reposts itself only while isPlaying is true, so pausing or
     * stopping ends the loop, and updateSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService!=null)
            {
                if(seekBar!=null)
                {
                    int position = audioService.getCurrentPosition();
                    if(position!=-1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        // Keep updating the progress while playing
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. With a title, any non-empty album, artist and year follow in
     * parentheses in that order, joined by commas, and streams append a space and the uri; without
     * a title the uri alone is used. Example: title Song, no album, artist Ann, year 1999 gives
     * Song (Ann, 1999). The result is always wrapped in R.string.listening_to, even when item is
     * null and the inner text is empty.
     */
    private java.lang.String buildNowPlayingText(com.zalvorio.musikdj2019.AudioItem item)
    {
        java.lang.String title = "";
        if(item!=null)
        {
            if(item.title!=null&&item.title.length()>0)
            {
                java.lang.String trackTitle = item.title;
                java.lang.String album = item.album;
                java.lang.String artist = item.artist;
                java.lang.String year = item.year;
                boolean hasAlbum = (album!=null&&album.length()>0);
                boolean hasArtist = (artist!=null&&artist.length()>0);
                boolean hasYear = (year!=null&&year.length()>0);
                // Only the parts that are present are joined, so no stray commas appear: album
                // Best plus year 1999 gives Song (Best, 1999), and with no extras the plain title
                // is used.
                if(hasAlbum||hasArtist||hasYear)
                {
                    title=trackTitle+" (";
                    if(hasAlbum)
                    {
                        title=title+album;
                        if(hasArtist)
                        {
                            title=title+", "+artist;
                        }
                        if(hasYear)
                        {
                            title=title+", "+year;
                        }
                    }
                    else if(hasArtist)
                    {
                        title=title+artist;
                        if(hasYear)
                        {
                            title=title+", "+year;
                        }
                    }
                    else if(hasYear)
                    {
                        title=title+year;
                    }
                    title=title+")";
                }
                else
                {
                    title=trackTitle;
                }
                if(item.isStream())
                {
                    title=(title.length()>0?title+" ":title)+item.uri;
                }
            }
            else if(item.uri!=null&&item.uri.length()>0)
            {
                title=item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Runs a ringtone action once WRITE_EXTERNAL_STORAGE is granted. destination 1, 2 or 3 selects
     * ringtone, notification or alarm and doubles as the permission request code, so
     * onRequestPermissionsResult can pick the same action; position is the list index of the
     * track.
     */
    private void checkStoragePermission(final int destination, int position)
    {
        // Stored before the check so that a later permission result or the rationale dialog knows
        // what to run.
        pendingPermissionRequest=destination;
        pendingPermissionType=position;
        int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(hasPermission==android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
            switch(destination)
            {
                case 1:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Permission was already granted, so the action ran at once and nothing waits for a
            // callback; the pending pair is cleared.
            pendingPermissionRequest=-1;
            pendingPermissionType=-1;
        }
        else
        {
            // After an earlier denial the system asks for a rationale, so a dialog explains the
            // need first, and its OK button requests again.
            if(android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener()
                {
                    public final void onClick(android.content.DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            {
                                // Canceled
                                pendingPermissionRequest=-1;
                                pendingPermissionType=-1;
                                break;
                            }
                            // Requests again with the stored pending code, which equals
                            // destination, so onRequestPermissionsResult maps it back to the same
                            // ringtone type.
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                            {
                                // Try again
                                android.support.v4.app.ActivityCompat.requestPermissions(Audio487749.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            }
                            default:
                            {
                                // Never mind
                                pendingPermissionRequest=-1;
                                pendingPermissionType=-1;
                                break;
                            }
                        }
                    }
                },
                new android.content.DialogInterface.OnCancelListener()
                {
                    public void onCancel(android.content.DialogInterface dialog)
                    {
                        // Never mind
                        pendingPermissionRequest=-1;
                        pendingPermissionType=-1;
                    }
                });
            }
            else
            {
                // First request; the request code is destination, which onRequestPermissionsResult
                // matches against cases 1 to 3.
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, destination);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds as MAX_AGE_MILLISECS. Callers pass 0 or 86,400,000 (24*60*60*1000). The outcome
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge)
    {
        android.content.Intent intent = new android.content.Intent("com.zalvorio.musikdj2019.Audio487749.PlaylistManager.action.LOAD", null, this, com.zalvorio.musikdj2019.Audio487749_PlaylistManager.class);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", "Audio487749_playlist.json");
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step of the info fetch for streams and for assets that fail to open. It clears the
     * in-flight markers at once, then on the handler thread swaps the progress dialog for dialog
     * 2. A result that is neither null nor the DownloadResult.empty() instance, compared with !=,
     * adds the stream title under the item title plus listener and bitrate lines; otherwise only
     * the item title shows. Artist, album and year are blanked so those rows stay hidden.
     */
    final void showTrackInfo(final com.zalvorio.musikdj2019.AudioItem item, final com.zalvorio.musikdj2019.DownloadResult result)
    {
        trackInfoTask=null;
        gettingTrackInfo=null;
        if(handler!=null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);
                    java.lang.String shoutcastStr = "";
                    if(result!=null&&result!=DownloadResult.empty())
                    {
                        java.lang.String lineSeparator = java.lang.System.getProperty("line.separator");
                        trackInfoTitle=(result.getStreamTitle().length()>0?item.title+lineSeparator+lineSeparator+result.getStreamTitle():item.title);
                        java.lang.String onOffStr = getString(((result.online!=0)?R.string.metadata_status_online:R.string.metadata_status_offline));
                        shoutcastStr=onOffStr+lineSeparator+getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)+lineSeparator+getString(R.string.metadata_peak_listeners, result.peakListeners)+lineSeparator+getString(R.string.metadata_max_listeners, result.maxListeners)+lineSeparator+getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle=item.title;
                    }
                    trackInfoShoutcast=shoutcastStr;
                    trackInfoArtist="";
                    trackInfoAlbum="";
                    trackInfoYear="";
                    trackInfoDescription=item.description;
                    trackInfoScrollY=0;
                    showingTrackInfo=true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolors the button with primaryColor and keeps its current drawable; every
     * other mode sets the shuffle drawable and tints it with secondaryColor.
     */
    private void updateShuffleIcon(com.zalvorio.musikdj2019.Playlist.ShuffleMode shuffleMode)
    {
        android.widget.ImageButton shuffle = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffle!=null)
        {
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffle.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, updates the icon,
     * stores the mode name under PLAYLIST_MODE and shows toastMsg when it is non-empty.
     * getShuffleMode reads the stored value first, so the save is what makes the new mode stick
     * for later reads and for playlists built afterwards.
     */
    private void setShuffleMode(com.zalvorio.musikdj2019.Playlist.ShuffleMode shuffleMode, java.lang.String toastMsg)
    {
        // set the mode on the playlist(s)
        if(playlist!=null)
        {
            playlist.shuffleMode=shuffleMode;
            if(shuffleMode== com.zalvorio.musikdj2019.Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        com.zalvorio.musikdj2019.Playlist servicePlaylist = (audioService!=null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode=shuffleMode;
            if(shuffleMode== com.zalvorio.musikdj2019.Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled again only when it does not match the activity's
                // playlist, so a list adopted from the service in onServiceConnected is not
                // shuffled a second time.
                if(playlist == null || !servicePlaylist.matches(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update UI
        updateShuffleIcon(shuffleMode);

        // save the mode
        android.content.SharedPreferences prefs = getPrefs();
        if(prefs!=null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor!=null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before the toast shows
                // and before any later getShuffleMode call.
                editor.commit();
            }
        }
        if(toastMsg!=null&&toastMsg.length()>0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * OFF and any unlisted mode use the plain repeat drawable in secondaryColor; ONE_TRACK uses
     * the repeat-one drawable and ALL_TRACKS the plain one, both tinted with primaryColor.
     */
    private void updateRepeatIcon(com.zalvorio.musikdj2019.Playlist.RepeatMode repeatMode)
    {
        android.widget.ImageView repeat = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
        if(repeat!=null)
        {
            switch(repeatMode)
            {
                case OFF:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its setRepeatMode method rather than
     * through the service's playlist field; it is then stored on the local playlist, on the icon
     * and under REPEAT_MODE in preferences.
     */
    private void setRepeatMode(com.zalvorio.musikdj2019.Playlist.RepeatMode repeatMode, java.lang.String toastMsg)
    {
        // set the mode on the service and playlist(s)
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist!=null)
        {
            playlist.repeatMode=repeatMode;
        }

        // update UI
        updateRepeatIcon(repeatMode);

        // save the mode
        android.content.SharedPreferences prefs = getPrefs();
        if(prefs!=null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor!=null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(toastMsg!=null&&toastMsg.length()>0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which value; back press or
     * an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(java.lang.String message, android.content.DialogInterface.OnClickListener clickListener, android.content.DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when enable is true and the service
     * holds this playlist; for example a Playing broadcast passes true and shows pause, while a
     * service playing another list leaves play visible.
     */
    private void updateControls(boolean enable)
    {
        boolean myPlaylistEnabled = (enable&&isPlayingThisPlaylist());

        // Each button is looked up once and cached in its field for later calls.
        if(playButton==null)
            playButton=(android.widget.ImageButton)findViewById(R.id.play);
        if(playButton!=null)
        {
            playButton.setVisibility((myPlaylistEnabled) ? android.view.View.GONE : android.view.View.VISIBLE);
        }
        if(pauseButton==null)
            pauseButton=(android.widget.ImageButton)findViewById(R.id.pause);
        if(pauseButton!=null)
        {
            pauseButton.setVisibility((myPlaylistEnabled) ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml, the last stream whose info fetch
     * failed. onPrepareDialog uses it to skip a repeat fetch: with lastBadHtml set to stream A,
     * asking again for A returns false and empty info shows at once, while stream B returns true
     * and is fetched.
     */
    private boolean isNewBadHtml(java.lang.String url)
    {
        if(url==null)
        {
            return false;
        }
        if(!url.equals(lastBadHtml))
        {
            return true;
        }
        return false;
    }

    /**
     * First of two permission steps for ringtone actions when write-settings access is missing.
     * The pending pair is stored, then a dialog offers the system write-settings screen; its
     * result returns to onActivityResult with request code 50, which continues into
     * checkStoragePermission if access was granted.
     */
    private void requestWriteSettings(int destination, int position)
    {
        pendingPermissionRequest=destination;
        pendingPermissionType=position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener()
        {
            public final void onClick(android.content.DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                    {
                        // Canceled
                        pendingPermissionRequest=-1;
                        pendingPermissionType=-1;
                        break;
                    }
                    case android.content.DialogInterface.BUTTON_POSITIVE:
                    {
                        // Open the system screen for the write settings permission
                        android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings entry of this app rather than a list
                        // of all apps.
                        intent.setData(android.net.Uri.parse("package:com.zalvorio.musikdj2019"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    {
                        // Never mind
                        pendingPermissionRequest=-1;
                        pendingPermissionType=-1;
                        break;
                    }
                }
            }
        },
        new android.content.DialogInterface.OnCancelListener()
        {
            public void onCancel(android.content.DialogInterface dialog) {
            // Never mind
            pendingPermissionRequest=-1;
            pendingPermissionType=-1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track the service is on.
     * PlaylistManagerReceiver calls it after it has already set playlist to newPlaylist, so the
     * matches check below compares the service's list with that new object.
     */
    private void syncServicePlaylist(com.zalvorio.musikdj2019.Playlist newPlaylist)
    {
        if(audioService!=null&&newPlaylist!=null)
        {
            com.zalvorio.musikdj2019.Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist!=null)
            {
                com.zalvorio.musikdj2019.Playlist.prepare();
                // When the service's list already matches, the index carry-over is skipped.
                // Otherwise a service holding an unrelated playlist (not isSameAs) keeps it, and
                // the method returns without touching the service.
                if(!servicePlaylist.matches(playlist))
                {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Carry the current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if(index==-1||!com.zalvorio.musikdj2019.AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        com.zalvorio.musikdj2019.AudioItem serviceItem = audioService.getCurrentItem();
                        if(serviceItem!=null)
                        {
                            index=newPlaylist.indexOf(serviceItem);
                            if(index==-1)
                            {
                                index=newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            index=-1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new list before the handover.
                newPlaylist.playerState=audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply receives
            // newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the one cached Toast gets the new text and is
     * shown again.
     */
    private void showToast(java.lang.String msg)
    {
        if(msg!=null&&msg.length()>0)
        {
            if(toast==null)
            {
                toast=android.widget.Toast.makeText(this, "",  android.widget.Toast.LENGTH_SHORT);
            }
            if(toast!=null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * colorFromSwatch -1 means primaryColor is taken from the text color of the toolbar theme; any
     * other value is used directly. secondaryColor starts equal to primaryColor and is replaced by
     * the theme's secondary variant when a toolbar theme exists. Play, pause, prev, next, title
     * and both time labels get primaryColor; shuffle and repeat get secondaryColor, which the icon
     * updaters recolor by mode later.
     */
    private void applyThemeColors(int colorFromSwatch)
    {
        if(colorFromSwatch == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId!=0)
            {
                int defPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
                primaryColor = defPrimaryColor;
            }
        }
        else
        {
            primaryColor = colorFromSwatch;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId!=0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId), primaryColor);
        }
        android.widget.ImageView play = (android.widget.ImageView)findViewById(R.id.play);
        if(play!=null)
            play.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        android.widget.ImageView pause = (android.widget.ImageView)findViewById(R.id.pause);
        if(pause!=null)
            pause.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        android.widget.TextView title = (android.widget.TextView)findViewById(R.id.track_title);
        if(title!=null)
            title.setTextColor(primaryColor);
        android.widget.TextView current = (android.widget.TextView)findViewById(R.id.time_current);
        if(current!=null)
            current.setTextColor(primaryColor);
        android.widget.ImageView prev = (android.widget.ImageView)findViewById(R.id.prev);
        if(prev!=null)
            prev.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        android.widget.ImageView next = (android.widget.ImageView)findViewById(R.id.next);
        if(next!=null)
            next.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        android.widget.ImageView shuffle = (android.widget.ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle!=null)
            shuffle.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        android.widget.ImageView repeat = (android.widget.ImageView)findViewById(R.id.indicator_repeat);
        if(repeat!=null)
            repeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        android.widget.TextView total = (android.widget.TextView)findViewById(R.id.time_total);
        if(total!=null)
            total.setTextColor(primaryColor);
    }

    /**
     * Sends the item at childPos to SetRingtoneService together with the playlist folder and
     * typeFlag, a RingtoneManager type. The checks run in order: external storage mounted,
     * playlist present, valid index, not a live stream, and for a ringtone a telephony device;
     * each failure shows its own long toast instead. The outcome of the service arrives at
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int childPos, int typeFlag)
    {
        // Check for external storage
        boolean externalStorageMountPointsExist = isExternalStorageMounted();
        if(externalStorageMountPointsExist)
        {
            if(playlist!=null)
            {
                com.zalvorio.musikdj2019.AudioItem item = (playlist.isValidIndex(childPos)) ? playlist.getItem(childPos) : null;
                if(item!=null)
                {
                    if(!item.type.isLiveStream())   // No ringtone for live streams
                    {
                        // typeFlag 1 is RingtoneManager.TYPE_RINGTONE; notification and alarm
                        // sounds are allowed on devices without telephony.
                        if(!hasPhoneService()&&typeFlag==1)
                        {
                            // No ringtone on devices without telephony
                            android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
                            return;
                        }
                        android.content.Intent intent = new android.content.Intent(Audio487749.this, SetRingtoneService.class);
                        intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_TYPE", typeFlag);
                        startService(intent);
                    }
                    else
                    {
                        // getRingtoneTypeName accepts 1, 2 and 4, the values of the three
                        // RingtoneManager constants that callers pass in.
                        android.widget.Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(typeFlag)), android.widget.Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            android.widget.Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(typeFlag)), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up and cached on first use; if the layout lacks it, the text is dropped.
     */
    private void setTotalTime(java.lang.String text)
    {
        if(totalTimeView==null)
        {
            totalTimeView=(android.widget.TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView!=null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist index to position, then, when the adapter has an item there and the
     * service is known, gives the service this playlist and sends its play action with
     * TRACK_INDEX. Nothing is sent while audioService is null; a pending autoPlayTrack covers that
     * case in onServiceConnected.
     */
    private void playTrack(int position)
    {
        if(playlist!=null)
        {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter trackAdapter = (TrackListAdapter) trackList.getAdapter();
        final com.zalvorio.musikdj2019.AudioItem item = (trackAdapter!=null) ? (com.zalvorio.musikdj2019.AudioItem) trackAdapter.getItem(position) : null;
        if(item!=null)
        {
            if(audioService!=null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                android.content.Intent intent = new android.content.Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleView makes updateSeekBar read the now-playing text again for the
                // new track.
                titleView=null;
                // When the connection flag is down the service is bound again so
                // onServiceConnected refreshes the screen; otherwise updateSeekBar refreshes it
                // directly.
                if(!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(java.lang.String text)
    {
        if(currentTimeView==null)
        {
            currentTimeView=(android.widget.TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView!=null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns audio_event: Audio in lower case followed by _event.
     */
    private static java.lang.String getAudioEventKey()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Audio".toLowerCase());
        sb.append("_event");
        return sb.toString();
    }

    /**
     * Negative positions, including RecyclerView.NO_POSITION (-1), are ignored; any other row
     * starts playing through playTrack.
     */
    @Override
    public final void onItemClick(int position)
    {
        if(position<0)
        {
            return;
        }
        playTrack(position);
        getAudioEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds the actions for one row. Each item's group id names the action and its item id carries
     * the list index, which onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2
     * notification, 3 alarm and 4 share; the ringtone entry also needs a telephony device, and
     * invalid indexes add nothing.
     */
    @Override
    public final void onCreateContextMenu(android.view.ContextMenu menu, int listIndex)
    {
        if(playlist==null||!playlist.isValidIndex(listIndex))
        {
            return;
        }
        com.zalvorio.musikdj2019.AudioItem audioItem = playlist.getItem(listIndex);
        if(audioItem!=null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if(ringtoneEnabled && hasPhoneService())
        {
            // No ringtone on devices without telephony
            menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationSoundEnabled)
        {
            menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmSoundEnabled)
        {
            menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareEnabled)
        {
            menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio487749_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If access is now granted and a ringtone
     * action is pending, it continues to the storage permission step; without access the pending
     * pair is dropped. Every request code is also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
    {
        if(requestCode==50) // write settings
        {
            if(canWriteSettings())
            {
                if(pendingPermissionRequest!=-1&&pendingPermissionType!=-1)
                    checkStoragePermission(pendingPermissionRequest, pendingPermissionType);
            }
            else
            {
                pendingPermissionRequest=-1;
                pendingPermissionType=-1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches clicks from the controls bar by view id; clicks from views other than the listed
     * ids do nothing.
     */
    @Override
    public void onClick(android.view.View view)
    {
        if(view == null)
        {
            return;
        }
        int viewId = view.getId();
        if(viewId==R.id.play)
        {
            // Play first hands the service this playlist, so pressing play switches the service to
            // this screen's list. The track is the playlist's current index, or 0 without a
            // playlist.
            if(audioService!=null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                android.content.Intent intent = new android.content.Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX", (playlist!=null)?playlist.getCurrentIndex():0);
                intent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAudioEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if(viewId==R.id.pause)
        {
            if(audioService!=null)
            {
                android.content.Intent intent = new android.content.Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(viewId==R.id.stop)
        {
            if(audioService!=null)
            {
                android.content.Intent intent = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(viewId==R.id.prev)
        {
            // Prev and next go through the service only when it holds this playlist; otherwise
            // they just move the local current index and redraw the rows without starting
            // playback.
            if(isPlayingThisPlaylist())
            {
                android.content.Intent intent = new android.content.Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                android.support.v7.widget.RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            }
        }
        else if(viewId==R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                android.content.Intent intent = new android.content.Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                android.support.v7.widget.RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            }
        }
        else if(viewId==R.id.indicator_shuffle)
        {
            // Two-state toggle; the toast text names the new mode.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(viewId==R.id.indicator_repeat)
        {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode)
            {
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
            }
        }
    }

    /**
     * The item id is the list index and the group id the action. INVALID_POSITION (-1) and unknown
     * groups fall through to super, while every handled group returns true even when nothing was
     * done.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        final int listIndex = item.getItemId();
        if(listIndex != android.widget.AdapterView.INVALID_POSITION)
        {
            int groupId = item.getGroupId();
            switch(groupId)
            {
                // Starts the info fetch: showDialog(3) leads to onPrepareDialog, which runs the
                // task for gettingTrackInfo.
                case 6:
                {
                    // Track info
                    if(playlist!=null)
                    {
                        com.zalvorio.musikdj2019.AudioItem curItem = playlist.getItem(listIndex);
                        if(curItem!=null)
                        {
                            gettingTrackInfo=curItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // With write-settings access granted the storage step runs now; otherwise
                // requestWriteSettings asks first and onActivityResult resumes with the same
                // destination and index.
                case 1:
                {
                    if(ringtoneEnabled)
                    {
                        if(canWriteSettings())
                            // Permission ok
                            checkStoragePermission(1, listIndex);
                        else
                            // Needs permission
                            requestWriteSettings(1, listIndex);
                    }
                    break;
                }
                case 2:
                {
                    if(notificationSoundEnabled)
                    {
                        if(canWriteSettings())
                            // Permission ok
                            checkStoragePermission(2, listIndex);
                        else
                            // Needs permission
                            requestWriteSettings(2, listIndex);
                    }
                    break;
                }
                case 3:
                {
                    if(alarmSoundEnabled)
                    {
                        if(canWriteSettings())
                            // Permission ok
                            checkStoragePermission(3, listIndex);
                        else
                            // Needs permission
                            requestWriteSettings(3, listIndex);
                    }
                    break;
                }
                // Shares the row's text from buildNowPlayingText as plain text; a missing playlist
                // or item shows an error toast and no share sheet opens.
                case 4:
                {
                    if(shareEnabled)
                    {
                        android.content.Intent shareIntent = null;
                        if(playlist!=null)
                        {
                            com.zalvorio.musikdj2019.AudioItem audioItem = playlist.getItem(listIndex);
                            if(audioItem!=null)
                            {
                                java.lang.String nowPlayingText = buildNowPlayingText(audioItem);
                                if(nowPlayingText.length()==0)
                                {
                                    nowPlayingText= getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
                                }
                                shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent!=null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Download then play: builds a PendingIntent that will send the play action with
                // this index, the playlist id, the manager prefix, the title and a nested
                // PendingIntent that reloads the saved playlist, and hands it to the cache service
                // as the autoplay intent. With flags 0 a PendingIntent with the same request code
                // and an equal intent comes back unchanged with its old extras, so request codes
                // come from IdGenerator.next().
                case 11:
                {
                    // Download, then play when the download is done
                    if(playlist!=null)
                    {
                        com.zalvorio.musikdj2019.AudioItem audioItem = playlist.getItem(listIndex);
                        if(audioItem!=null&&audioItem.isDownloadable()&&!audioItem.type.isLiveStream())
                        {
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            java.lang.String title = audioItem.title;
                            android.content.Intent serviceIntent = new android.content.Intent("com.zalvorio.musikdj2019.audio.action.PLAY", null, this, com.zalvorio.musikdj2019.AudioService.class);
                            serviceIntent.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX", listIndex);
                            serviceIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist!=null)
                            {
                                serviceIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            serviceIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_MANAGER_PREFIX", com.zalvorio.musikdj2019.Audio487749_PlaylistManager.getPrefix());
                            if(title!=null&&!title.isEmpty())
                            {
                                serviceIntent.putExtra("com.zalvorio.musikdj2019.extra.TITLE", title);
                            }
                            android.content.Intent playlistLoadIntent = com.zalvorio.musikdj2019.Audio487749_PlaylistManager.createLoadIntent(this, "Audio487749_playlist.json");
                            serviceIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);
                            if (autoplayIntent != null)
                            {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent that starts the cache
                                // service.
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    android.content.Intent intent = new android.content.Intent("com.zalvorio.musikdj2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                getAudioEventKey();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service, android.widget.Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues a plain download with AUTOPLAY false, directly or through a DOWNLOAD
                // intent when the cache service is not bound; live streams and items that are not
                // downloadable are skipped without a message.
                case 12:
                {
                    // Download
                    if(playlist!=null)
                    {
                        com.zalvorio.musikdj2019.AudioItem audioItem = playlist.getItem(listIndex);
                        if(audioItem!=null)
                        {
                            if(audioItem.isDownloadable()&&!audioItem.type.isLiveStream())
                            {
                                if(cacheService == null)
                                {
                                    android.content.Intent intent = new android.content.Intent("com.zalvorio.musikdj2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                else
                                {
                                    cacheService.startDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling works only through a bound cache service; with none bound nothing
                // happens.
                case 13:
                {
                    // Cancel download
                    if(playlist!=null)
                    {
                        if(cacheService!=null)
                        {
                            com.zalvorio.musikdj2019.AudioItem audioItem = playlist.getItem(listIndex);
                            if(audioItem!=null)
                            {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                {
                    // Play or Listen
                    playTrack(listIndex);
                    getAudioEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause acts only when the service holds this playlist and the row is its current
                // track; other rows are ignored.
                case 16:
                {
                    // Pause
                    if(audioService!=null
                            &&playlist!=null
                            &&playlist.isSameAs(audioService.getPlaylist())
                            &&playlist.isCurrentIndex(listIndex))
                    {
                        // The playlist and indexes match, pause the audioService
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        android.content.Intent intent = new android.content.Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Same guard as pause: only the current track of this playlist can be stopped from
                // its row.
                case 17:
                {
                    // Stop
                    if(audioService!=null
                            &&playlist!=null
                            &&playlist.isSameAs(audioService.getPlaylist())
                            &&playlist.isCurrentIndex(listIndex))
                    {
                        // The playlist and indexes match, stop the audioService
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        android.content.Intent intent = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Rewinds the service to 0 if this row is the current track of this playlist, and
                // with a bound cache service sets the cached size of the row's uri to 0 in either
                // case. The rows are redrawn only when something was changed.
                case 18:
                {
                    // Reset
                    if(audioService!=null&&playlist!=null)
                    {
                        boolean updatedView = false;
                        if(playlist.isSameAs(audioService.getPlaylist())
                                &&playlist.isCurrentIndex(listIndex))
                        {
                            // The playlist and indexes match, rewind the audioService
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(cacheService!=null)
                            {
                                cacheService.setItemSize(playlist.getUri(listIndex), 0);
                            }
                            updatedView=true;
                        }
                        else if(cacheService!=null)
                        {
                            // Reset even if not playing
                            cacheService.setItemSize(playlist.getUri(listIndex), 0);
                            updatedView=true;
                        }
                        if(updatedView)
                        {
                            android.support.v7.widget.RecyclerView.Adapter adapter = trackList.getAdapter();
                            if(adapter!=null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Removes the row's cached copy, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                {
                    // Delete
                    if(playlist!=null)
                    {
                        com.zalvorio.musikdj2019.AudioItem audioItem = playlist.getItem(listIndex);
                        if(audioItem!=null)
                        {
                            if(cacheService == null)
                            {
                                android.content.Intent intent = new android.content.Intent("com.zalvorio.musikdj2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: inflates the controls, wires clicks, restores dialog and playlist flags
     * from the saved bundle, reads AutoPlayTrack and then picks a playlist path. Binding waits for
     * onStart, so a pending auto-play is served later by refreshList or onServiceConnected.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio487749_activity_title);
        // The controls bar comes from a ViewStub; NO_ID keeps the inflated layout's own id, so
        // R.id.music_controls afterwards finds the inflated LinearLayout that onToolbarSwatchReady
        // colors.
        android.view.ViewStub mediaControls = (android.view.ViewStub)findViewById(R.id.music_controls);
        if(mediaControls!=null)
        {
            mediaControls.setLayoutResource(R.layout.music_controls);
            mediaControls.setInflatedId(android.view.ViewStub.NO_ID);
            if(mediaControls.inflate()==null)
            {
                mediaControls.setVisibility(android.view.View.GONE);
            }
        }
        // Every control routes clicks to onClick, which dispatches on the view id.
        if(playButton==null)
            playButton=(android.widget.ImageButton)findViewById(R.id.play);
        if(playButton!=null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton==null)
            pauseButton=(android.widget.ImageButton)findViewById(R.id.pause);
        if(pauseButton!=null)
        {
            pauseButton.setOnClickListener(this);
        }
        android.widget.ImageButton previous = (android.widget.ImageButton) findViewById(R.id.prev);
        if(previous!=null)
        {
            previous.setOnClickListener(this);
        }
        android.widget.ImageButton next = (android.widget.ImageButton) findViewById(R.id.next);
        if(next!=null)
        {
            next.setOnClickListener(this);
        }
        android.widget.ImageButton shuffle = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffle!=null)
        {
            shuffle.setOnClickListener(this);
        }
        android.widget.ImageButton repeat = (android.widget.ImageButton) findViewById(R.id.indicator_repeat);
        if(repeat!=null)
        {
            repeat.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; it is used without a null check here and in many
        // later methods.
        trackList = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if(themeColor == -1)
        {
            themeColor=ThemeColors.getDefault(this);
        }
        // This local flag chooses the load age below and is true when the info dialog was showing
        // or a fetch was in progress, while the field only takes the saved dialog flag.
        boolean showingTrackInfo=false;
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The LastBad7Html key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the now-playing line before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        android.content.Intent startIntent = getIntent();
        if(startIntent != null)
        {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        startFromFirst=false;
        // Three paths. If the manager is idle and the arrays need expansion, the saved JSON is
        // loaded with max age 0 when track info was active, else 86,400,000 ms (24 hours). If no
        // expansion is needed the playlist is built from resource arrays and shown at once. If the
        // manager is busy, this screen waits for its broadcast and only restores the refresh
        // indicator.
        if(!com.zalvorio.musikdj2019.Audio487749_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio487749_track_types, R.array.Audio487749_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                startPlaylistLoad((showingTrackInfo) ? 0 : 24*60*60*1000);
            }
            else
            {
                // The direct build takes the saved modes so a fresh list starts in the last chosen
                // shuffle and repeat mode; its id is the class name, the same id that
                // expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio487749/playlist_4";
                builder = builder.fromResources(this, R.array.Audio487749_track_files, R.array.Audio487749_track_titles, R.array.Audio487749_track_descriptions, R.array.Audio487749_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist=builder.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the expandable flag is computed here; after recreation the values
            // from the bundle are kept.
            if(savedInstanceState==null)
            {
                // First, see if we have it as an array
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio487749_track_types, R.array.Audio487749_track_files);
                needRefreshAction=playlistExpandable;
            }
            // Before the menu exists showRefreshItem only sets progressRunning, which
            // onCreateOptionsMenu then replays.
            if(com.zalvorio.musikdj2019.Audio487749_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));
        android.view.Display display = ((android.view.WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display!=null)
        {
            lastRotation=display.getRotation();
        }
        // Initial tint from the toolbar theme; onToolbarSwatchReady may paint again later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info sheet and 3 the spinner shown while info loads. Dialog 2 is built
     * empty and onPrepareDialog fills it each time it is shown.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int which)
    {
        switch (which)
        {
            case 2:
            {
                trackInfoView = android.view.LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
                {
                    public final void onClick(android.content.DialogInterface dialog, int which)
                    {
                        showingTrackInfo=false;
                    }
                }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                {
                    public final void onCancel(android.content.DialogInterface dialog)
                    {
                        showingTrackInfo=false;
                    }
                }).create();
            }
            case 3:
            {
                android.app.ProgressDialog dialog = new android.app.ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Backing out of the spinner cancels the task and clears the fetch state;
                // removeDialog drops the dialog so the next request builds a fresh one.
                dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                {
                    public final void onCancel(android.content.DialogInterface dialog)
                    {
                        // Cancel the task
                        if(trackInfoTask!=null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask=null;
                            gettingTrackInfo=null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
            {
                return super.onCreateDialog(which);
            }
        }
    }

    /**
     * Builds the options menu from audio_list_options_menu, keeping or removing the share and
     * refresh items by their flags.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction the share item is forced onto the toolbar with its icon; otherwise
        // it is removed from the menu.
        if(showShareAction)
        {
            android.view.MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem!=null)
            {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh action is needed and is remembered for the
        // progress view; a progress request that arrived before the menu existed is replayed now.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressRunning)
            {
                showRefreshItem();
            }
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
        AdManager.loadAd(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy()
    {
        if(trackInfoTask!=null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask=null;
        }
        gettingTrackInfo=null;
        audioService=null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu; items not marked used here are passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        boolean used = false;
        switch(item.getItemId())
        {
            // Prefers the service's now-playing text unless it is empty or the no-track
            // placeholder, appending the uri for streams. Without a service track it describes the
            // playlist's current item, and with neither it falls back to a name from ThemeColors.
            case R.id.share:
            {
                java.lang.String nowPlayingText = "";
                if(audioService!=null&&audioService.hasTrack())
                {
                    java.lang.String title = audioService.getNowPlayingText();
                    if(title!=null&&title.length()>0&&!title.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText=getString(R.string.listening_to, title);
                    }
                    com.zalvorio.musikdj2019.AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem!=null&&audioItem.isStream())
                    {
                        nowPlayingText=(nowPlayingText.length()>0?nowPlayingText+" ":nowPlayingText)+audioItem.uri;
                    }
                }
                else if(playlist!=null&&playlist.getCurrentIndex()!=-1)
                {
                    com.zalvorio.musikdj2019.AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText=buildNowPlayingText(audioItem);
                }
                if(nowPlayingText.length()==0)
                {
                    nowPlayingText=getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
                }
                android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                used=true;
                break;
            }
            case R.id.stop:
            {
                if(audioService!=null)
                {
                    android.content.Intent intent = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                used=true;
                break;
            }
            // The shuffle items leave used false, so the event also reaches super.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat items act only when a playlist exists.
            case R.id.repeat_mode_all:
            {
                if(playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    used=true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    used=true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if(playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    used=true;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
                used=true;
                break;
            }
            // Refresh saves the scroll position and expands the playlist again from its resource
            // arrays.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getAudioEventKey();
                getActivityTitleForAnalytics();
                used=true;
                break;
            }
        }
        if(!used)
        {
            used = super.onOptionsItemSelected(item);
        }
        return used;
    }

    /**
     * Saves the scroll position each time the screen leaves the front, and resets retainingConfig.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig=false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch behind dialog 3.
     */
    @Override
    protected void onPrepareDialog(int which, android.app.Dialog dialog)
    {
        super.onPrepareDialog(which, dialog);
        switch(which)
        {
            // Each of artist, album, year, stream stats and description shows its heading, line
            // and text only when its field is non-empty; otherwise all three are set to GONE.
            case 2:
            {
                if(showingTrackInfo&&trackInfoView!=null)
                {
                    android.widget.TextView titleTextView = (android.widget.TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleTextView!=null)
                    {
                        // An empty title shows the no-title string instead.
                        titleTextView.setText((trackInfoTitle!=null&&trackInfoTitle.length()>0)?trackInfoTitle: getString(R.string.track_has_no_title));
                    }
                    android.view.View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    android.view.View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    android.widget.TextView artistText = (android.widget.TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist!=null&&trackInfoArtist.length()>0)
                    {
                        if(artistHeading!=null)
                        {
                            artistHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if(artistLine!=null)
                        {
                            artistLine.setVisibility(android.view.View.VISIBLE);
                        }
                        if(artistText!=null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeading!=null)
                        {
                            artistHeading.setVisibility(android.view.View.GONE);
                        }
                        if(artistLine!=null)
                        {
                            artistLine.setVisibility(android.view.View.GONE);
                        }
                        if(artistText!=null)
                        {
                            artistText.setVisibility(android.view.View.GONE);
                        }
                    }
                    android.view.View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    android.view.View albumLine = trackInfoView.findViewById(R.id.album_line);
                    android.widget.TextView albumText = (android.widget.TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum!=null&&trackInfoAlbum.length()>0)
                    {
                        if(albumHeading!=null)
                        {
                            albumHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if(albumLine!=null)
                        {
                            albumLine.setVisibility(android.view.View.VISIBLE);
                        }
                        if(albumText!=null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeading!=null)
                        {
                            albumHeading.setVisibility(android.view.View.GONE);
                        }
                        if(albumLine!=null)
                        {
                            albumLine.setVisibility(android.view.View.GONE);
                        }
                        if(albumText!=null)
                        {
                            albumText.setVisibility(android.view.View.GONE);
                        }
                    }
                    android.view.View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    android.view.View yearLine = trackInfoView.findViewById(R.id.year_line);
                    android.widget.TextView yearText = (android.widget.TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear!=null&&trackInfoYear.length()>0)
                    {
                        if(yearHeading!=null)
                        {
                            yearHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if(yearLine!=null)
                        {
                            yearLine.setVisibility(android.view.View.VISIBLE);
                        }
                        if(yearText!=null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeading!=null)
                        {
                            yearHeading.setVisibility(android.view.View.GONE);
                        }
                        if(yearLine!=null)
                        {
                            yearLine.setVisibility(android.view.View.GONE);
                        }
                        if(yearText!=null)
                        {
                            yearText.setVisibility(android.view.View.GONE);
                        }
                    }
                    android.view.View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    android.view.View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    android.widget.TextView shoutcastText = (android.widget.TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast!=null&&trackInfoShoutcast.length()>0)
                    {
                        if(shoutcastHeading!=null)
                        {
                            shoutcastHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if(shoutcastLine!=null)
                        {
                            shoutcastLine.setVisibility(android.view.View.VISIBLE);
                        }
                        if(shoutcastText!=null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeading!=null)
                        {
                            shoutcastHeading.setVisibility(android.view.View.GONE);
                        }
                        if(shoutcastLine!=null)
                        {
                            shoutcastLine.setVisibility(android.view.View.GONE);
                        }
                        if(shoutcastText!=null)
                        {
                            shoutcastText.setVisibility(android.view.View.GONE);
                        }
                    }
                    android.view.View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    android.view.View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    android.widget.TextView descriptionText = (android.widget.TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription!=null&&trackInfoDescription.length()>0)
                    {
                        if(descriptionHeading!=null)
                        {
                            descriptionHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if(descriptionLine!=null)
                        {
                            descriptionLine.setVisibility(android.view.View.VISIBLE);
                        }
                        if(descriptionText!=null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(android.view.View.VISIBLE);
                            final android.widget.ScrollView scrollView = (android.widget.ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView!=null)
                            {
                                // The scroll is posted so it runs after layout, when the restored
                                // trackInfoScrollY can take effect.
                                scrollView.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(descriptionHeading!=null)
                        {
                            descriptionHeading.setVisibility(android.view.View.GONE);
                        }
                        if(descriptionLine!=null)
                        {
                            descriptionLine.setVisibility(android.view.View.GONE);
                        }
                        if(descriptionText!=null)
                        {
                            descriptionText.setVisibility(android.view.View.GONE);
                        }
                    }
                }
                break;
            }
            // Dialog 3 was just shown, so the matching fetch starts. Live streams fetch station
            // info unless the same uri failed last time; other items read id3 tags from an asset
            // or through FileInfoTask. Each path ends by posting removeDialog(3) and showDialog(2)
            // to the handler.
            case 3:
            {
                final com.zalvorio.musikdj2019.AudioItem item = gettingTrackInfo;
                if(item!=null)
                {
                    if(item.type.isLiveStream())
                    {
                        // Stream: fetch the station info
                        if(isNewBadHtml(item.uri))
                        {
                            gettingTrackInfo=item;
                            com.zalvorio.musikdj2019.StreamInfoTask.DownloadListener receiver = new com.zalvorio.musikdj2019.StreamInfoTask.DownloadListener()
                            {
                                public final void onDownloaded(com.zalvorio.musikdj2019.DownloadResult result)
                                {
                                    // A missing result or a non-zero error code marks this uri as
                                    // bad; showTrackInfo runs in both cases.
                                    if(result==null||result.getErrorCode()!=0)
                                    {
                                        // Remember the stream so its info is not fetched again
                                        lastBadHtml=item.uri;
                                    }
                                    showTrackInfo(item, result);
                                }

                                public final void onError(String html, int errorCode)
                                {
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(receiver);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        // Local resource: fetch the id3 tags
                        gettingTrackInfo=item;
                        com.zalvorio.musikdj2019.InfoCallback receiver = new com.zalvorio.musikdj2019.InfoCallback()
                        {
                            // The tag title replaces the item title only when it is non-null;
                            // album, artist and year come straight from the tags.
                            public final void onTrackInfo(final com.zalvorio.musikdj2019.TrackInfo result)
                            {
                                trackInfoTask=null;
                                gettingTrackInfo=null;
                                if(handler!=null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            trackInfoTitle=item.title;
                                            trackInfoAlbum="";
                                            trackInfoArtist="";
                                            trackInfoYear="";
                                            if(result!=null)
                                            {
                                                if(result.title!=null)
                                                {
                                                    trackInfoTitle=result.title;
                                                }
                                                trackInfoAlbum=result.album;
                                                trackInfoArtist=result.artist;
                                                trackInfoYear=result.year;
                                            }
                                            trackInfoShoutcast="";
                                            trackInfoDescription=item.description;
                                            trackInfoScrollY=0;
                                            showingTrackInfo=true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened through the AssetManager with the playlist folder as
                        // prefix; any other item passes its uri to FileInfoTask.
                        if(item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(receiver);
                            trackInfoTask = task;
                            try
                            {
                                java.lang.String filename = item.uri;
                                java.lang.String folder = playlist.folder;
                                // Example: folder music with uri a.mp3 opens music/a.mp3, while a
                                // null or empty folder opens the uri alone.
                                java.lang.String fullpath = ((folder!=null&&!"".equals(folder)) ? folder + "/" + filename : filename);
                                android.content.res.AssetFileDescriptor fileDescriptor = getAssets().openFd(fullpath);
                                task.execute(new android.content.res.AssetFileDescriptor[] { fileDescriptor });
                            }
                            catch(java.io.IOException e)
                            {
                                // An asset that cannot be opened still ends the flow: the
                                // title-only dialog shows through showTrackInfo with an empty
                                // result.
                                e.printStackTrace();
                                trackInfoTask=null;
                                gettingTrackInfo=null;
                                if(handler!=null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public final void run()
                                        {
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                                return;
                            }
                        }
                        else
                        {
                            FileInfoTask task = new FileInfoTask(receiver);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // No item to fetch: the spinner is dropped and an error toast is shown.
                    if(handler!=null)
                    {
                        handler.post(new Runnable()
                        {
                            public final void run()
                            {
                                removeDialog(3);
                                android.widget.Toast.makeText(Audio487749.this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes; repeat marks the off entry for any
     * mode other than ALL_TRACKS and ONE_TRACK.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu)
    {
        android.view.MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem!=null)
        {
            android.view.SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if(shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                android.view.MenuItem modeItem= shuffleSubMenu.findItem(modeItemId);
                if(modeItem!=null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        android.view.MenuItem modeMenuItem = menu.findItem(R.id.repeat_mode);
        if(modeMenuItem!=null)
        {
            android.view.SubMenu modeSubMenu = modeMenuItem.getSubMenu();
            if(modeSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case ALL_TRACKS:
                    {
                        modeItemId=R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        modeItemId=R.id.repeat_mode_single;
                        break;
                    }
                }
                android.view.MenuItem modeItem = modeSubMenu.findItem(modeItemId);
                if(modeItem!=null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the destinations sent by checkStoragePermission, and a grant runs
     * setAsRingtone for the stored list position. The pending pair is cleared whatever the
     * outcome, including codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, java.lang.String[] permissions, int[] grantResults) {
        switch(requestCode)
        {
            case 1:
            {
                if(grantResults.length > 0&&grantResults[0]==android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if(grantResults.length > 0&&grantResults[0]==android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if(grantResults.length > 0&&grantResults[0]==android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest=-1;
        pendingPermissionType=-1;
    }

    /**
     * On return from the background with an expandable list, an EXPANDED status triggers another
     * expansion and a SAVED status reloads the JSON with a 24-hour max age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus readStatus = Audio487749_PlaylistManager.getStatus(this);
            if(readStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(readStatus == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(24*60*60*1000);  // 24 hours max age
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is kept across a configuration change; onPause clears the mark.
     */
    @Override
    public java.lang.Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is read live only while the info
     * dialog shows; otherwise TrackInfoScrollY is not written and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(android.os.Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(gettingTrackInfo!=null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo&&trackInfoView!=null)
        {
            android.view.View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView!=null)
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once per start, registers the three local receivers and refreshes the
     * seek bar, which stays in the no-track state until the service connects.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound&&!serviceBinding)
        {
            // Set before binding so a second onStart before the connection arrives does not bind
            // again.
            serviceBinding=true;
            // Bind to the audio service
            android.content.Intent intent = new android.content.Intent("com.zalvorio.musikdj2019.audio.action.START", null, this, com.zalvorio.musikdj2019.AudioService.class);
            // PLAYER_TYPE 0 travels on the bind intent with the START action; BIND_AUTO_CREATE
            // creates the service if it is not running.
            intent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
            bindService(new android.content.Intent(this, com.zalvorio.musikdj2019.AudioCacheService.class), cacheConnection, android.content.Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver==null)
        {
            final android.content.IntentFilter filter = new android.content.IntentFilter("com.zalvorio.musikdj2019.broadcast.STATE_CHANGED");
            filter.addAction("com.zalvorio.musikdj2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalvorio.musikdj2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalvorio.musikdj2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalvorio.musikdj2019.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver!=null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(ringtoneReceiver==null)
        {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalvorio.musikdj2019.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver!=null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver==null)
        {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.zalvorio.musikdj2019.Audio487749.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalvorio.musikdj2019.Audio487749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalvorio.musikdj2019.Audio487749.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalvorio.musikdj2019.Audio487749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalvorio.musikdj2019.Audio487749.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver!=null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * drops cached views that the next start looks up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if(playlistExpandable&&!Audio487749_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if(cacheSyncTask!=null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask=null;
        }
        // The cache connection is unbound together with the audio one, both gated by the audio
        // flag.
        if(serviceBound)
        {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound=false;
            serviceBinding=false;
        }

        if(audioServiceReceiver!=null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver=null;
        }
        if(ringtoneReceiver!=null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver=null;
        }
        if(playlistReceiver!=null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver=null;
        }
        // Nulling titleView and seekBar forces fresh lookups after the next start.
        titleView=null;
        seekBar=null;
        hideRefreshItem();
    }

    /**
     * A swatch of -1 leaves the controls background as it is; textColor goes to applyThemeColors,
     * where -1 again falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;
            android.widget.LinearLayout controls = (android.widget.LinearLayout)findViewById(R.id.music_controls);
            if(controls!=null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * The mode preferences live in a named file, separate from the per-activity getPreferences
     * file used for the list position.
     */
    private android.content.SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.zalvorio.musikdj2019.AudioActivity", android.content.Context.MODE_PRIVATE);
    }

    /**
     * The saved value comes first. loadSavedRepeatMode returns OFF when nothing was stored, so the
     * playlist, service and OFF fallbacks are reached only when getPrefs returns null.
     */
    private com.zalvorio.musikdj2019.Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if(mode==null)
        {
            if(playlist!=null)
            {
                mode=playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode= Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private com.zalvorio.musikdj2019.Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if(mode==null)
        {
            if(playlist!=null)
            {
                mode=playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode= com.zalvorio.musikdj2019.Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private com.zalvorio.musikdj2019.Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        android.content.SharedPreferences prefs = getPrefs();
        if(prefs!=null)
        {
            java.lang.String savedString = prefs.getString("REPEAT_MODE", com.zalvorio.musikdj2019.Playlist.RepeatMode.OFF.name());
            repeatMode= com.zalvorio.musikdj2019.Playlist.RepeatMode.valueOf(savedString);
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private com.zalvorio.musikdj2019.Playlist.ShuffleMode loadSavedShuffleMode()
    {
        com.zalvorio.musikdj2019.Playlist.ShuffleMode shuffleMode = null;
        android.content.SharedPreferences prefs = getPrefs();
        if(prefs!=null)
        {
            java.lang.String savedString = prefs.getString("PLAYLIST_MODE", com.zalvorio.musikdj2019.Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode= com.zalvorio.musikdj2019.Playlist.ShuffleMode.valueOf(savedString);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        android.content.SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if(prefs!=null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager!=null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and with a playlist
     * also its player state and current index; restoreListPosition reads back only listIndex.
     */
    private void saveListPosition()
    {
        if(layoutManager!=null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex==android.support.v7.widget.RecyclerView.NO_POSITION)
            {
                listIndex=0;
            }
            android.content.SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if(prefs!=null)
            {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if(editor!=null)
                {
                    editor.putInt("listIndex", listIndex);
                    if(playlist!=null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that isSameAs ours; most control and broadcast
     * decisions depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Hands the playlist manager a playlist built without fromResources, carrying only name, modes
     * and id, through setLoadedPlaylist, then asks it to expand the resource arrays and save the
     * result to the JSON file. Completion arrives as PLAYLIST_EXPANDED, which installs the list
     * and hides the progress started here.
     */
    private void expandPlaylist()
    {
        android.content.Intent intent = new android.content.Intent("com.zalvorio.musikdj2019.Audio487749.PlaylistManager.action.EXPAND", null, getApplicationContext(), com.zalvorio.musikdj2019.Audio487749_PlaylistManager.class);
        com.zalvorio.musikdj2019.Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio487749/playlist_4";
        builder.loadMode = com.zalvorio.musikdj2019.Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        com.zalvorio.musikdj2019.Playlist compressedPlaylist = builder.build();
        com.zalvorio.musikdj2019.Audio487749_PlaylistManager.setLoadedPlaylist(compressedPlaylist);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487749_track_files);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487749_track_titles);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487749_track_descriptions);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487749_track_types);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", "Audio487749_playlist.json");
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    private static boolean isExternalStorageMounted()
    {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    /**
     * Settings.System.canWrite exists from API 23 (Android 6.0); earlier versions need no separate
     * grant.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            return android.provider.Settings.System.canWrite(this);
        }
        // Before Android 6.0 no permission is needed
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
     * telephony.
     */
    private boolean hasPhoneService()
    {
        android.telephony.TelephonyManager telManager = (android.telephony.TelephonyManager)getSystemService(android.content.Context.TELEPHONY_SERVICE);
        return (telManager==null||telManager.getPhoneType()!= android.telephony.TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Accepts the RingtoneManager values 1 (TYPE_RINGTONE), 2 (TYPE_NOTIFICATION) and 4
     * (TYPE_ALARM); any other value throws IllegalArgumentException.
     */
    private java.lang.String getRingtoneTypeName(int ringtoneType)
    {
        String name = null;
        switch(ringtoneType)
        {
            case 1:
            {
                name=getString(R.string.ringtone);
                break;
            }
            case 2:
            {
                name=getString(R.string.notification_sound);
                break;
            }
            case 4:
            {
                name=getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new java.lang.IllegalArgumentException("Invalid type: "+ringtoneType);
            }
        }
        return name;
    }

    /**
     * Attaches or updates the adapter for the current playlist, restores the scroll position and
     * then serves a pending auto-play once the service is known.
     */
    private void refreshList()
    {
        if(trackList==null)
        {
            return;
        }

        // Set up the list adapter
        if(trackList.getAdapter() == null)
        {
            final com.zalvorio.musikdj2019.TrackListAdapter adapter = new com.zalvorio.musikdj2019.TrackListAdapter(this, Audio487749.this, Audio487749.this, playlist, R.layout.audio_list_row_audio487749);
            trackList.setAdapter(adapter);
        }
        else
        {
            com.zalvorio.musikdj2019.TrackListAdapter adapter = (com.zalvorio.musikdj2019.TrackListAdapter)trackList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play runs only when the service is stopped, or paused on a different playlist; a
        // service playing, or paused on this same list, keeps its state. Example: the service is
        // paused on this list and AutoPlayTrack is 4, so nothing plays and the request is still
        // cleared.
        if(playlist!=null&&audioService!=null
                &&(autoPlayTrack>=0||startFromFirst))
        {
            if(autoPlayTrack>=0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Play automatically from list position
                if(audioService.isStopped()
                        ||(audioService.isPaused()&&!isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack=-1;
            }
            else if(startFromFirst)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Play automatically from list position
                if(audioService.isStopped()
                        ||(audioService.isPaused()&&
                        !isSamePlaylist))
                {
                    playTrack(0);
                }
            }
            startFromFirst=false;
        }
    }

    /**
     * Expands the refresh item's action view to show progress. Without the item yet,
     * progressRunning is set so onCreateOptionsMenu can call this again.
     */
    private void showRefreshItem()
    {
        if(refreshMenuItem!=null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Collapses the progress view when the item exists and clears any pending replay.
     */
    private void hideRefreshItem()
    {
        if(refreshMenuItem!=null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Re-reads the seek bar and shows either the service's track state or a disabled, zeroed
     * no-track state.
     */
    private void updateSeekBar()
    {
        // If this activity's track is loaded and playing, show audioService state in the seek bar, otherwise be disabled
        seekBar = findViewById(R.id.seekbar);
        if(seekBar!=null)
        {
            if(audioService!=null&&isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                // Set up the track
                if(audioService.hasTrack())
                {
                    // The bar's maximum and its progress both come from the service, so they share
                    // one scale.
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text is read again when titleView was reset, when no status
                    // exists or when the status is still the no-track placeholder.
                    if(titleView==null||statusText==null||statusText.equals(getString(R.string.no_track)))
                    {
                        // Update the status text
                        java.lang.String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int currentIndex = audioService.getCurrentPosition();
                    java.lang.String current;
                    // A position of -1 means it is not known and shows as 0:00.
                    if(currentIndex!=-1)
                    {
                        seekBar.setProgress(currentIndex);
                        current = TimeFormatter.format(currentIndex);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTime(current);

                    int maxIndex = audioService.getDuration();
                    java.lang.String total;
                    if(maxIndex!=-1)
                    {
                        total= TimeFormatter.format(maxIndex);
                    }
                    else
                    {
                        total = "0:00";
                    }
                    setTotalTime(total);

                    // Starts the once-a-second progress loop only while playing.
                    if(audioService.isPlaying())
                    {
                        // Post a progress update
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Changes from user
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener()
                {
                    // Only user drags seek; the seek reaches the service only when it holds this
                    // playlist, but the time label follows the drag either way.
                    public final void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser)
                        {
                            if(audioService!=null)
                            {
                                if(isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public final void onStartTrackingTouch(android.widget.SeekBar seekBar)
                    {
                        // Ignore!
                    }

                    public final void onStopTrackingTouch(android.widget.SeekBar seekBar)
                    {
                        // Ignore!
                    }
                });
                // Play and pause visibility follow isPlaying.
                updateControls(audioService.isPlaying());
            }
            else
            {
                // The activity's playlist is not loaded
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                android.support.v7.widget.RecyclerView.Adapter adapter = (android.support.v7.widget.RecyclerView.Adapter)trackList.getAdapter();
                if(adapter!=null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even when the label is missing, so saved state and later comparisons
     * stay current.
     */
    private void setTrackTitle(java.lang.String title)
    {
        statusText = title;
        if(titleView==null)
            titleView=(android.widget.TextView)findViewById(R.id.track_title);
        if(titleView!=null)
        {
            titleView.setText(title);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Activity leaving

    }

    /**
     * Installs audio_main, which must contain the recycler, the controls stub and the ids looked
     * up in onCreate.
     */
    @Override
    protected void setContentView()
    {
        // Set the default layout
        setContentView(R.layout.audio_main);
    }

    /**
     * Publishes the current playlist through setLoadedPlaylist before starting the SAVE action, so
     * the manager writes this object to the JSON file.
     */
    private void savePlaylist()
    {
        android.content.Intent intent = new android.content.Intent("com.zalvorio.musikdj2019.Audio487749.PlaylistManager.action.SAVE", null, this, com.zalvorio.musikdj2019.Audio487749_PlaylistManager.class);
        intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME", "Audio487749_playlist.json");
        Audio487749_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and forces the label visible, since a blink may have left it hidden; nothing
     * happens before the label has been looked up.
     */
    private void stopBlinking()
    {
        if(blinkTimer!=null)
        {
            if(currentTimeView!=null)
            {
                blinkTimer.stop();
                currentTimeView.setVisibility(android.view.View.VISIBLE);
            }
        }
    }

    /**
     * Background pass that reconciles AudioCacheService records with files on disk and with
     * playback state for each playlist item, returning whether any record changed so onPostExecute
     * can redraw the rows. activity must be assigned before execute, because doInBackground
     * dereferences it without a check.
     */
    final class CacheSyncTask extends android.os.AsyncTask
    {
        Audio487749 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The cast unboxes the Boolean returned by doInBackground; a cancelled task skips the
            // redraw.
            boolean res = (Boolean)result;
            if(!isCancelled())
            {
                if(res&&activity.trackList!=null)
                {
                    android.support.v7.widget.RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if(adapter!=null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;
            if(activity.playlist!=null&&activity.cacheService!=null)
            {
                // useCache is true only on Wi-Fi, so off Wi-Fi every cached file counts as
                // missing: flagged items are unflagged and DOWNLOADED ones go back to NONE.
                // autoCache allows queued downloads whenever the device is online.
                boolean useCache = NetworkUtils.isWifi();
                boolean autoCache = NetworkUtils.isOnline();
                if(activity.audioService!=null)
                {
                    // When the service plays another playlist, currentItem is AudioItem.empty() so
                    // none of our items counts as current.
                    boolean playlistServiceMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    com.zalvorio.musikdj2019.AudioItem currentItem = (playlistServiceMatch) ? activity.audioService.getCurrentItem() : com.zalvorio.musikdj2019.AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so the cancel in onStop ends it
                    // early.
                    for(int i=0;i<count&&!isCancelled();i++)
                    {
                        com.zalvorio.musikdj2019.AudioItem item = activity.playlist.getItem(i);
                        if(item!=null)
                        {
                            java.lang.String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if(activity.cacheService.isDownloaded(uri))
                            {
                                com.zalvorio.musikdj2019.CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A flagged cached item keeps its flag only while its file still
                                // exists.
                                if(cacheItem.cached)
                                {
                                    boolean cachedExists = (useCache&&
                                            activity.cacheService!=null&&
                                            cacheItem.filename!=null&&
                                            cacheItem.filename.length()>0&&
                                            new java.io.File(activity.cacheService.getFilePath(cacheItem.filename)).exists());
                                    if(!cachedExists)
                                    {
                                        // Not cached
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed=true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    // DOWNLOADED but not flagged: flag it when the file is
                                    // present, otherwise reset it to NONE; changed is set either
                                    // way.
                                    boolean cachedExists = (useCache &&
                                            activity.cacheService!=null &&
                                            cacheItem.filename!=null &&
                                            cacheItem.filename.length()>0 &&
                                            new java.io.File(activity.cacheService.getFilePath(cacheItem.filename)).exists());
                                    if(cachedExists)
                                    {
                                        // Previous download was valid, make sure it's marked valid
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        // Previous download was not valid: back to "is not downloaded" state
                                        activity.cacheService.setItemStatus(uri, CacheItem.State.NONE);
                                    }
                                    changed=true;
                                }
                                com.zalvorio.musikdj2019.CacheItem.State state = cacheItem.state;
                                // Queued items start downloading when online, unless they are not
                                // downloadable or are live streams.
                                if(autoCache&&state == CacheItem.State.QUEUED)
                                {
                                    // Start download
                                    if(item.isDownloadable())
                                    {
                                        if(!item.type.isLiveStream())
                                        {
                                            activity.cacheService.startDownload(item.uri);
                                        }
                                    }
                                }
                                else if(state == CacheItem.State.PLAYING||state == CacheItem.State.STREAMING)
                                {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    if(!playlistServiceMatch||!isCurrentItem)
                                    {
                                        // Not playing
                                        activity.cacheService.setItemStatus(uri, com.zalvorio.musikdj2019.CacheItem.State.STOPPED);
                                        changed=true;
                                    }
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service changes nothing here.
                            if(playlistServiceMatch&&isCurrentItem)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        // Streaming
                                        activity.cacheService.setItemStatus(uri, CacheItem.State.STREAMING);
                                        changed=true;
                                    }
                                    else
                                    {
                                        // Playing
                                        activity.cacheService.setItemStatus(uri, CacheItem.State.PLAYING);
                                        changed=true;
                                    }
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    // Paused
                                    activity.cacheService.setItemStatus(uri, CacheItem.State.PAUSED);
                                    changed=true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run and playback states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for(int i=0;i<count&&!isCancelled();i++)
                    {
                        com.zalvorio.musikdj2019.AudioItem item = activity.playlist.getItem(i);
                        if(item!=null)
                        {
                            java.lang.String uri = item.uri;
                            if(activity.cacheService.isDownloaded(uri))
                            {
                                com.zalvorio.musikdj2019.CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if(cacheItem.cached)
                                {
                                    boolean cachedExists = (useCache&&
                                            activity.cacheService!=null&&
                                            cacheItem.filename!=null&&
                                            cacheItem.filename.length()>0&&
                                            new java.io.File(activity.cacheService.getFilePath(cacheItem.filename)).exists());
                                    if(!cachedExists)
                                    {
                                        // Not cached
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed=true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    boolean cachedExists = (useCache &&
                                            activity.cacheService!=null &&
                                            cacheItem.filename!=null &&
                                            cacheItem.filename.length()>0 &&
                                            new java.io.File(activity.cacheService.getFilePath(cacheItem.filename)).exists());
                                    if(cachedExists)
                                    {
                                        // Previous download was valid, make sure it's marked valid
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        // Previous download was not valid: back to "is not downloaded" state
                                        activity.cacheService.setItemStatus(uri, CacheItem.State.NONE);
                                    }
                                    changed=true;
                                }
                            }
                        }
                    }
                }
            }
            else if(activity.playlist!=null)
            {
                com.zalvorio.musikdj2019.AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }
    }

    /**
     * Receives broadcasts and takes no action on them.
     */
    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {

        }
    }

    /**
     * Reacts to the playlist manager: LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED falls back to expansion, ERROR with ERROR_EXPANDING hides the progress view, and
     * SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            java.lang.String action = intent.getAction();
            if("com.zalvorio.musikdj2019.Audio487749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playerReset is decided before playlist is replaced, so it compares the service
                // with the list this screen showed until now. It can be true only when
                // audioService is non-null, which the later setPlaylist call relies on.
                boolean playerReset = false;
                if(audioService!=null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist==null||servicePlaylist.isSameAs(playlist))
                    {
                        // Service has no playlist or the same one
                        playerReset=true;
                    }
                }
                // The modes are read before the swap and applied to the new list, so a loaded list
                // keeps the saved shuffle and repeat choices.
                com.zalvorio.musikdj2019.Playlist.RepeatMode repeatMode = getRepeatMode();
                com.zalvorio.musikdj2019.Playlist.ShuffleMode shuffleMode = getShuffleMode();
                com.zalvorio.musikdj2019.Playlist loadedPlaylist = Audio487749_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist!=null)
                {
                    playlist=loadedPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // LOADED writes the list straight back to the JSON file, then refreshes the
                    // seek bar and restarts the blink if the service is paused on this list.
                    savePlaylist();
                    if(playerReset)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if(audioService!=null)
                    {
                        if(isPlayingThisPlaylist())
                        {
                            if(audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                // Paused: blink
                                if(blinkTimer!=null)
                                {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if("com.zalvorio.musikdj2019.Audio487749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // If the playlist is not loaded, expand it
                expandPlaylist();
            }
            else if("com.zalvorio.musikdj2019.Audio487749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playerReset = false;
                if(audioService!=null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist==null||servicePlaylist.isSameAs(playlist))
                    {
                        // Service has no playlist or the same one
                        playerReset=true;
                    }
                }
                com.zalvorio.musikdj2019.Playlist.RepeatMode repeatMode = getRepeatMode();
                com.zalvorio.musikdj2019.Playlist.ShuffleMode shuffleMode = getShuffleMode();
                com.zalvorio.musikdj2019.Playlist loadedPlaylist = Audio487749_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist!=null)
                {
                    playlist=loadedPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(playerReset)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The progress view is hidden even when getLoadedPlaylist returned null.
                hideRefreshItem();
            }
            else if("com.zalvorio.musikdj2019.Audio487749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.zalvorio.musikdj2019.Audio487749.PlaylistManager.broadcast.ERROR".equals(action))
            {
                java.lang.String statusMsg = intent.getStringExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.STATUS");
                if(statusMsg!=null)
                {
                    // valueOf throws IllegalArgumentException for a STATUS string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMsg);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshItem();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives both ringtone outcomes and takes no action on either.
     */
    public class SetRingtoneReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            java.lang.String action = intent.getAction();
            if("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.zalvorio.musikdj2019.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service holds this
     * playlist; broadcasts about another list are dropped before the action is read.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            java.lang.String action = intent.getAction();
            if(!isPlayingThisPlaylist())
            {
                return;
            }
            if("com.zalvorio.musikdj2019.broadcast.STATE_CHANGED".equals(action))
            {
                java.lang.String stateName = intent.getStringExtra("com.zalvorio.musikdj2019.extra.STATE");
                intent.getIntExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
                // stateName must be a PlaybackState name; Enum.valueOf throws for a missing or
                // unknown one.
                com.zalvorio.musikdj2019.AudioService.PlaybackState state = com.zalvorio.musikdj2019.AudioService.PlaybackState.valueOf(stateName);
                switch(state)
                {
                    // Preparing shows the new track title, the pause button and a zeroed bar and
                    // time.
                    case Preparing:
                    {
                        if(audioService!=null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if(seekBar!=null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing:
                    {
                        updateSeekBar();
                        updateControls(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and starts the blinking time label, which Preparing,
                    // Playing and Stopped stop.
                    case Paused:
                    {
                        updateControls(false);
                        if(blinkTimer!=null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped:
                    {
                        if(seekBar==null)
                            seekBar=(android.widget.SeekBar)findViewById(R.id.seekbar);
                        if(seekBar!=null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updateControls(false);
                        stopBlinking();
                        // A real title is cleared to empty on stop, while the no-track placeholder
                        // is kept.
                        if(statusText!=null&& !statusText.equals(getString(R.string.no_track)))
                        {
                            // Clear the status text
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Rows are redrawn after every state change so each row's shown state follows the
                // service.
                android.support.v7.widget.RecyclerView.Adapter adapter = (android.support.v7.widget.RecyclerView.Adapter)trackList.getAdapter();
                if(adapter!=null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.zalvorio.musikdj2019.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar!=null)
                {
                    int progress = intent.getIntExtra("com.zalvorio.musikdj2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if("com.zalvorio.musikdj2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String strExtra1 = intent.getStringExtra("com.zalvorio.musikdj2019.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder; non-empty text while the service is
                // stopped and a real title is shown clears the title instead. Example: stopped
                // with status Song X and new text Song Y gives an empty title.
                if(strExtra1==null||strExtra1.length()==0)
                {
                    strExtra1= getString(R.string.no_track);
                }
                else if(audioService!=null&&audioService.getState() == AudioService.PlaybackState.Stopped&&statusText!=null&&!statusText.equals(getString(R.string.no_track)))
                {
                    // Stopped: clear the text
                    strExtra1 = "";
                }
                setTrackTitle(strExtra1);
            }
            else if("com.zalvorio.musikdj2019.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.zalvorio.musikdj2019.broadcast.ERROR".equals(action))
            {
                // A service error replaces the now-playing line with its message; an error without
                // a message leaves the line unchanged.
                java.lang.String errorMessage = intent.getStringExtra("com.zalvorio.musikdj2019.extra.ERROR_MESSAGE");
                if(errorMessage!=null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
