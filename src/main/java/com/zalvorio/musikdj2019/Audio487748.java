/*
 * Drives a music screen that lists one playlist and controls playback through a bound
 * AudioService, with extra features for track details, setting sounds, sharing and an audio cache.
 * onCreate builds or requests the playlist. onStart binds AudioService and AudioCacheService and
 * registers three local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them again. Playlist results arrive from Audio487748_PlaylistManager through
 * PlaylistManagerReceiver, and syncPlaylist reconciles them with the service's own playlist, while
 * AudioServiceReceiver keeps the seek bar, times, title and play/pause buttons in step with
 * playback. Most actions check isPlayingCurrentPlaylist first, so the service is driven directly
 * only while it holds this screen's playlist.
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
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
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
import android.media.AudioManager;
import android.media.RingtoneManager;

public class Audio487748 extends AndromoActivity
		implements TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuCreator, View.OnClickListener {
	/**
	 * Prefix for the action strings that AudioServiceReceiver is registered for in onStart and
	 * compares against in onReceive; both places build the full names from it, so they always
	 * agree on the suffixes.
	 */
	private static final String BROADCAST_PREFIX =
			"com.zalvorio.musikdj2019.broadcast.";
	private static boolean initialized = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the live
	 * ScrollView, onPrepareDialog replays it, and showTrackInfo resets it to 0 whenever new
	 * details are loaded.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog (id 2). showTrackInfo fills these, onPrepareDialog reads them
	 * and hides any section whose value is null or empty, and all of them survive recreation
	 * through the saved-state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details the progress dialog (id 3) is fetching. It is set before showDialog(3)
	 * so onPrepareDialog knows what to load, cleared when the fetch ends or is cancelled, and
	 * parceled across recreation so the fetch can restart.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running details task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it; every completion path sets it back to null.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URI of the last live stream whose info fetch came back with error code -1; isNewBadHtml
	 * compares against it so that stream is not fetched again. It is written from a task callback,
	 * and volatile makes such a write visible to reads on other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources must be expanded through Audio487748_PlaylistManager instead
	 * of being built directly; it decides whether onStop saves the playlist and onRestart reloads
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshPlaylistView or onServiceConnected starts track 0 once both the playlist
	 * and the service are present; onCreate clears it.
	 */
	private boolean reloadPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Spinner requested while the refresh menu item did not exist yet, so onCreateOptionsMenu
	 * expands the item once it appears; saved across recreation as StartProgressWhenActionReady.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
	 * and it is saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog should be visible; onPrepareDialog fills dialog 2 only when
	 * this is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AdHolder cacheHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * String resource for the app name used in fallback share text; -1 means not resolved yet, and
	 * onCreate fills it from ThemeColors.getDefault.
	 */
	int appNameResId = -1;
	/**
	 * Request type (1 ringtone, 2 notification, 3 alarm) and track position, held while the
	 * permission and write-settings flows run; -1 in both means nothing is pending, and
	 * onActivityResult resumes only when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called, so onStart and playTrack do not bind twice while a connection is
	 * still on its way. onStop unbinds when either is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	private boolean timeViewVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track position from the AutoPlayTrack intent extra, -1 when none. Whichever of
	 * onServiceConnected or refreshPlaylistView first finds both a playlist and a service handles
	 * it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioConnection = new ServiceConnection() {

		// Runs once the bind from onStart or playTrack completes. After refreshing the seek bar it
		// reconciles playlists: a non-empty service playlist that isSameAs the local one replaces
		// the local instance, so both sides share one object and its current index; a missing or
		// empty service playlist receives the local one; a different playlist is left alone.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			Audio487748.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			Audio487748.this.serviceBound = true;
			Audio487748.this.updateSeekBarAndTimes();
			// A service found paused on this playlist gets the same blinking time display that the
			// Paused broadcast starts in AudioServiceReceiver.
			if (Audio487748.this.audioService != null && Audio487748.this.isPlayingCurrentPlaylist()
					&& Audio487748.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (Audio487748.this.blinkTimer != null) {
					Audio487748.this.blinkTimer.start();
				}
			}
			if (Audio487748.this.playlist != null && Audio487748.this.audioService != null) {
				Playlist servicePlaylist = Audio487748.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio487748.this.playlist.isSameAs(servicePlaylist)) {
						Audio487748.this.playlist = servicePlaylist;
						// retryCount and auto-play are reset whenever a playlist is adopted from
						// or handed to the service, as in playTrack and the context menu actions.
						Audio487748.this.audioService.retryCount = 0;
						Audio487748.this.audioService.setAutoPlay(false);
						TrackListAdapter audioTrackAdapter = (TrackListAdapter) Audio487748.this.recyclerView.getAdapter();
						if (audioTrackAdapter != null) {
							audioTrackAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio487748.this.audioService.setPlaylist(Audio487748.this.playlist);
					Audio487748.this.audioService.retryCount = 0;
					Audio487748.this.audioService.setAutoPlay(false);
				}
				// An explicit AutoPlayTrack index wins over reloadPending; both are cleared after
				// a single play so a later reconnect does not start playback again.
				if (Audio487748.this.autoPlayTrack >= 0) {
					Audio487748.this.playTrack(Audio487748.this.autoPlayTrack);
					Audio487748.this.autoPlayTrack = -1;
					Audio487748.this.reloadPending = false;
				} else if (Audio487748.this.reloadPending) {
					Audio487748.this.playTrack(0);
					Audio487748.this.reloadPending = false;
				}
			}
			// Icons are refreshed after the handover because getShuffleMode and getRepeatMode can
			// fall back to the playlist or the service when no preferences are available.
			Audio487748.this.updateShuffleIcon(Audio487748.this.getShuffleMode());
			Audio487748.this.updateRepeatIcon(Audio487748.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			Audio487748.this.serviceBound = false;
		}
	};
	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			Audio487748.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			Audio487748.this.audioCacheBound = true;
			Audio487748.this.audioCacheService.switchFile("audio_cache.dat");
			Audio487748.this.audioCacheService.loadAndMerge("Audio487748_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			Audio487748.this.audioCacheBound = false;
			// The cache helper is dropped together with the binding.
			Audio487748.this.cacheHelper = null;
		}
	};
	// Toggles the current time view so it blinks while playback is paused.
	private BlinkController blinkTimer = new BlinkController(new Runnable() {

		@Override
		public final void run() {
			if (Audio487748.this.currentTimeView != null) {
				// Each tick flips visibility, so two ticks make one blink. View.INVISIBLE keeps the
				// layout's space.
				if (Audio487748.this.timeViewVisible) {
					Audio487748.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio487748.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio487748.this.timeViewVisible = !Audio487748.this.timeViewVisible;
			}
		}
	});
	// Refreshes the seek bar once a second while a track is playing.
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			// Reposts itself only while isPlaying is true, so the loop ends on its own when
			// playback stops or pauses, and updateSeekBarAndTimes starts it again. A position of
			// -1 is passed to the seek bar unchanged and shown as 0:00.
			if (Audio487748.this.audioService != null) {
				if (Audio487748.this.seekBar != null) {
					int position = Audio487748.this.audioService.getCurrentPosition();
					if (position != -1) {
						Audio487748.this.seekBar.setProgress(position);
						Audio487748.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio487748.this.seekBar.setProgress(position);
						Audio487748.this.setCurrentTimeText("0:00");
					}
					if (Audio487748.this.audioService.isPlaying()) {
						Audio487748.this.seekBar.postDelayed(Audio487748.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio487748_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * rType (the request type, 1 to 3) is kept in pendingRequestCode and trackIndex in
	 * pendingTrackIndex until the permission flow ends. Every exit path resets both to -1.
	 */
	private void requestSaveAsSound(int rType, int trackIndex) {
		this.pendingRequestCode = rType;
		this.pendingTrackIndex = trackIndex;
		// Without the permission the permission flow starts and this returns, and setAsSound then
		// runs from onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
								   != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a confirm dialog explains the need first. Both
			// buttons share one listener (see showConfirmDialog), so which decides: -1 and -2 are
			// DialogInterface's positive and negative button values. Positive requests the
			// permission with the saved request type; negative, any other value and cancel clear
			// the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case -1: {
								ActivityCompat.requestPermissions(Audio487748.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										Audio487748.this.pendingRequestCode);
								return;
							}
							case -2: {
								Audio487748.this.pendingRequestCode = -1;
								Audio487748.this.pendingTrackIndex = -1;
								return;
							}
						}
						Audio487748.this.pendingRequestCode = -1;
						Audio487748.this.pendingTrackIndex = -1;
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio487748.this.pendingRequestCode = -1;
						Audio487748.this.pendingTrackIndex = -1;
					}
				});
			} else {
				// No rationale is needed, so the permission is requested at once, with the request
				// type as request code so onRequestPermissionsResult can map it back.
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						rType);
			}
			return;
		}
		// Permission already held: the request type maps to a RingtoneManager type, for example 3
		// becomes TYPE_ALARM, and setAsSound runs immediately.
		switch (rType) {
			case 1: {
				this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks Audio487748_PlaylistManager to load Audio487748_playlist.json with the given maximum
	 * age. Callers pass one day (86400000 ms = 24 × 60 × 60 × 1000) or 0, and the outcome arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.zalvorio.musikdj2019.Audio487748.PlaylistManager.action.LOAD", null,
				this, Audio487748_PlaylistManager.class);
		intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME",
				"Audio487748_playlist.json");
		intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml. Only one failing URI is remembered:
	 * after stream A fails, A gives false and is not fetched again, but once stream B fails too,
	 * lastBadHtml becomes B and A is fetched anew.
	 */
	private boolean isNewBadHtml(String html) {
		boolean isNew;
		isNew = html != null && !html.equals(this.lastBadHtml);
		return isNew;
	}

	/**
	 * Needs the bound cache service, which resolves the path, and a non-empty name; a file that
	 * does not exist gives false. CacheSyncTask calls this from its background thread.
	 */
	private boolean isCachedFilePresent(String filename) {
		return this.audioCacheService != null && filename != null && filename.length() > 0
				&& new File(this.audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * Ignores null or empty text and reuses one Toast, so a quick second message replaces the text
	 * of the first instead of queueing behind it.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * Both buttons get the same listener, so callers must branch on the which argument; a back
	 * press or a tap outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
					   .setPositiveButton(17039370, positiveListener)
					   .setNegativeButton(17039360, positiveListener)
					   .setOnCancelListener(cancelListener)
					   .create()
					   .show();
	}

	/**
	 * Expands the refresh item as a progress indicator. If the menu has not been created yet,
	 * progressRunning is set so that onCreateOptionsMenu expands the item later; if the item
	 * exists, the flag is cleared.
	 */
	private void showRefreshItem() {
		boolean refreshItemNull;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			refreshItemNull = false;
		} else {
			refreshItemNull = true;
		}
		this.progressRunning = refreshItemNull;
	}

	/**
	 * Collapses the indicator and also drops any deferred request for it.
	 */
	private void hideRefreshItem() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressRunning = false;
	}

	/**
	 * Builds each of the two managed dialogs once per id: 2 shows track details from the trackInfo
	 * fields, and 3 is the indeterminate progress shown while they are fetched. onPrepareDialog
	 * runs before every display and does the actual filling and loading.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
												.setView(this.trackInfoView)
												.setPositiveButton(17039370, new DialogInterface.OnClickListener() {

													@Override
													public final void onClick(DialogInterface dialog, int which) {
														Audio487748.this.showingTrackInfo = false;
													}

												})
												.setOnCancelListener(new DialogInterface.OnCancelListener() {

													@Override
													public final void onCancel(DialogInterface dialog) {
														Audio487748.this.showingTrackInfo = false;
													}
												})
												.create();
				break;
			}
			case 3: {
				ProgressDialog gettingTriInfo = new ProgressDialog(this);
				dialog = gettingTriInfo;
				gettingTriInfo.setMessage(this.getString(R.string.getting_track_info));
				gettingTriInfo.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
				// showDialog(3) creates and prepares it afresh; with no task running, the dialog
				// is left as is.
				gettingTriInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio487748.this.metadataTask != null) {
							Audio487748.this.metadataTask.cancel(true);
							Audio487748.this.metadataTask = null;
							Audio487748.this.pendingTrackItem = null;
							Audio487748.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section shows only when its string is non-empty.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				// An empty or null title falls back to the track_has_no_title string instead of
				// hiding the row as the other sections do.
				TextView trackInfoTitle = this.trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitle != null) {
					trackInfoTitle.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoArtist = this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtist != null) {
						trackInfoArtist.setText(this.trackInfoArtist);
						trackInfoArtist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (trackInfoArtist != null) {
						trackInfoArtist.setVisibility(View.GONE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView trackInfoAlbum = this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbum != null) {
						trackInfoAlbum.setText(this.trackInfoAlbum);
						trackInfoAlbum.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (trackInfoAlbum != null) {
						trackInfoAlbum.setVisibility(View.GONE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView trackInfoYear = this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoYear != null) {
						trackInfoYear.setText(this.trackInfoYear);
						trackInfoYear.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (trackInfoYear != null) {
						trackInfoYear.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackInfoShoutcast = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcast != null) {
						trackInfoShoutcast.setText(this.trackInfoShoutcast);
						trackInfoShoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (trackInfoShoutcast != null) {
						trackInfoShoutcast.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView trackInfoDescription = this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescription != null) {
						trackInfoDescription.setText(this.trackInfoDescription);
						trackInfoDescription.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description has been laid
						// out; ScrollView clamps scrollTo to the current content height, so an
						// immediate call could stop short.
						final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio487748.this.trackInfoScrollY);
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
					if (trackInfoDescription != null) {
						trackInfoDescription.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Preparing dialog 3 starts the fetch for pendingTrackItem. Live streams go to
			// StreamInfoTask unless their URI is the remembered failure, in which case details
			// show at once with an empty result; other tracks read their tags through
			// AssetInfoTask or FileInfoTask.
			final AudioItem trackItem = this.pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (this.isNewBadHtml(trackItem.uri)) {
						this.pendingTrackItem = trackItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.DownloadListener() {

							@Override
							public final void onDownloaded(DownloadResult result) {
								Audio487748.this.metadataTask = null;
								// An error code of -1 counts as failure: the dialog still opens
								// with an empty result, and the URI is remembered only when a
								// result object actually came back.
								if (result != null && result.getErrorCode() != -1) {
									Audio487748.this.showTrackInfo(trackItem, result);
								} else {
									Audio487748.this.showTrackInfo(trackItem, DownloadResult.empty());
									if (result != null) {
										Audio487748.this.lastBadHtml = trackItem.uri;
									}
								}
							}

							@Override
							public final void onError(String html, int errorCode) {
							}
						});
						this.metadataTask = streamInfoTask;
						streamInfoTask.execute(new String[]{trackItem.uri});
					} else {
						this.showTrackInfo(trackItem, DownloadResult.empty());
					}
				} else {
					this.pendingTrackItem = trackItem;
					// Tag values override the title, artist, album, year and description only when
					// non-empty, on the object from trackItem.copy(); a null result shows the
					// item's own fields. Both paths pass a null DownloadResult, so no stream
					// section is built.
					InfoCallback listener = new InfoCallback() {

						@Override
						public final void onTrackInfo(TrackInfo result) {
							Audio487748.this.metadataTask = null;
							Audio487748.this.pendingTrackItem = null;
							if (result != null) {
								AudioItem copy = trackItem.copy();
								if (result.title != null && result.title.length() > 0) {
									copy.title = result.title;
								}
								if (result.artist != null && result.artist.length() > 0) {
									copy.artist = result.artist;
								}
								if (result.album != null && result.album.length() > 0) {
									copy.album = result.album;
								}
								if (result.year != null && result.year.length() > 0) {
									copy.year = result.year;
								}
								if (result.description != null && result.description.length() > 0) {
									copy.description = result.description;
								}
								Audio487748.this.showTrackInfo(copy, null);
							} else {
								Audio487748.this.showTrackInfo(trackItem, null);
							}
						}
					};
					if (trackItem.isAsset()) {
						AssetInfoTask assetTagsTask = new AssetInfoTask(listener);
						this.metadataTask = assetTagsTask;
						try {
							String uri = trackItem.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// Asset paths are relative to the playlist folder when one is set:
							// folder music and uri a.mp3 give music/a.mp3, while a null or empty
							// folder keeps a.mp3.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTagsTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						} catch (IOException iOE) {
							// openFd failed, so no task runs; the details are posted to show from
							// the item alone instead of leaving the progress dialog open.
							iOE.printStackTrace();
							this.metadataTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {

									@Override
									public final void run() {
										Audio487748.this.showTrackInfo(trackItem, null);
									}
								});
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(listener);
						this.metadataTask = fileInfoTask;
						fileInfoTask.execute(new String[]{trackItem.uri});
					}
				}
			} else if (this.handler != null) {
				// No item to describe: dialog 3 is removed and an error toast shown, posted so
				// both happen after the current dialog preparation returns.
				this.handler.post(new Runnable() {

					@Override
					public final void run() {
						Audio487748.this.removeDialog(3);
						Toast.makeText(Audio487748.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * May be called from task callbacks, so it clears the fetch state at once and does the UI work
	 * in a runnable on the main-thread handler: the progress dialog is removed, the trackInfo
	 * fields are filled and dialog 2 is shown.
	 */
	void showTrackInfo(AudioItem track, DownloadResult result) {
		this.metadataTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			final AudioItem audioItem = track;
			final DownloadResult downloadResult = result;
			this.handler.post(new Runnable() {

				@Override
				public final void run() {
					Audio487748.this.removeDialog(3);
					String shoutcastText = "";
					// Stream details exist only for a real DownloadResult, and the test against
					// DownloadResult.empty() is by reference. With item title Radio and stream
					// title Song, the title becomes Radio, a blank line, then Song, and the
					// shoutcast section lists status, current and unique listeners, peak, maximum
					// and bitrate on separate lines.
					if (downloadResult != null && downloadResult != DownloadResult.empty()) {
						String newLine = System.getProperty("line.separator");
						if (downloadResult.getStreamTitle().length() > 0) {
							Audio487748.this.trackInfoTitle = audioItem.title + newLine + newLine + downloadResult.getStreamTitle();
						} else {
							Audio487748.this.trackInfoTitle = audioItem.title;
						}
						shoutcastText = Audio487748.this.getString(downloadResult.online != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + newLine + Audio487748.this.getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + newLine + Audio487748.this.getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + newLine + Audio487748.this.getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + newLine + Audio487748.this.getString(R.string.metadata_bitrate, downloadResult.bitrate);
					} else {
						Audio487748.this.trackInfoTitle = audioItem.title;
					}
					Audio487748.this.trackInfoShoutcast = shoutcastText;
					// Artist, album and year come from the item; the dialog hides any section whose
					// value is empty.
					Audio487748.this.trackInfoArtist = audioItem.artist;
					Audio487748.this.trackInfoAlbum = audioItem.album;
					Audio487748.this.trackInfoYear = audioItem.year;
					Audio487748.this.trackInfoDescription = audioItem.description;
					// New details start scrolled to the top; only a recreated dialog reuses a
					// saved offset.
					Audio487748.this.trackInfoScrollY = 0;
					Audio487748.this.showingTrackInfo = true;
					Audio487748.this.showDialog(2);
					Audio487748.this.isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * Starts a rebuild of the playlist from the track resource arrays. The manager receives a
	 * playlist built from just this screen's name, modes and id through the static
	 * setCurrentPlaylist, and the array ids and JSON file name through extras, with
	 * SAVE_AFTER_EXPANDING set. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status reaches PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalvorio.musikdj2019.Audio487748.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio487748_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio487748/playlist_3";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = this.getClass().getName();
		Audio487748_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio487748_track_files);
		intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio487748_track_titles);
		intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio487748_track_descriptions);
		intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio487748_track_types);
		intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME",
				"Audio487748_playlist.json");
		intent.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshItem();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		PlaylistStatus playlistStatus;
		if (this.playlistExpandable) {
			AdManager.refresh();
			playlistStatus = Audio487748_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
				this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
				this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
				this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareInMenu) {
			MenuItem item1 = menu.findItem(R.id.share);
			if (item1 != null) {
				item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item1 != null) {
					item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item1.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressRunning) {
				this.showRefreshItem();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem checkedItem = shuffleSubMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						repeatId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeatId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem checkedItem = repeatSubMenu.findItem(repeatId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.share: {
				// Share text comes from the first source available: the service's now-playing
				// text, ignoring the no_track placeholder, plus the URI when the current item is a
				// stream; otherwise the local playlist's current item through getListeningToText;
				// otherwise the app name. With text Song on a stream, the result is
				// listening_to(Song), a space, then the stream URI.
				String extra = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						extra = this.getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream()) {
						if (extra.length() > 0) {
							extra = extra + " ";
						}
						extra = extra + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					extra = this.getListeningToText(this.playlist.getCurrentItem());
				}
				String shareText = extra.length() == 0
						? this.getString(R.string.listening_to, ThemeColors.getName(this, this.appNameResId)) : extra;
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before the rebuild so the list can return there
				// once the new playlist is shown.
				this.saveListPosition();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			default: {
				handled = false;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.retryCount = 0;
					Intent i = new Intent(this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					i.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					i.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
					this.startService(i);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this,
							this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this,
							this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes and repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, each change with a toast naming the new mode.
				Playlist.ShuffleMode mode = this.getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				switch (mode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Central gate for driving the service: true only when both exist and the service's playlist
	 * isSameAs this one. Receivers, seek handling and the transport buttons all depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * The playlist index moves first, even when no item is then found. The item comes from the
	 * adapter, so a missing adapter or service plays nothing. trackTitleView is nulled so the next
	 * updateSeekBarAndTimes looks the view up again and rewrites the title from the service.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.retryCount = 0;
			this.audioService.setAutoPlay(false);
			Intent i = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			i.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX", index);
			this.startService(i);
			this.trackTitleView = null;
			// The bind reuses the play intent. bindRequested stops
			// onStart from binding a second time before onServiceConnected runs.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(i, this.audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateSeekBarAndTimes();
			}
		}
	}

	/**
	 * getPreferences is this activity's private file; the index defaults to 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
	 * gives -1, together with the playlist's player state and current track; commit writes
	 * synchronously.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * statusText mirrors what the title view shows; it is saved across recreation and compared
	 * with the no_track string to tell whether a real track title is on screen.
	 */
	private void setTrackTitleText(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Rebuilds the control strip from the service. When the service holds this playlist, the bar
	 * is enabled, sized to the duration and positioned, and the progress loop starts while
	 * playing; otherwise everything resets to 0:00 and no_track, blinking stops and the list is
	 * redrawn. The bar is looked up on every call because onStop drops the reference.
	 */
	private void updateSeekBarAndTimes() {
		this.seekBar = this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when no view is cached yet, or it shows nothing
					// or the no_track placeholder, so text set by broadcasts is not overwritten.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitleText(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						this.seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						positionText = "0:00";
					}
					this.setCurrentTimeText(positionText);
					int duration = this.audioService.getDuration();
					this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && Audio487748.this.audioService != null) {
							if (Audio487748.this.isPlayingCurrentPlaylist()) {
								Audio487748.this.audioService.seekTo(progress);
							}
							Audio487748.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitleText(this.getString(R.string.no_track));
			this.showCurrentTimeView();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.zalvorio.musikdj2019.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound together with the audio service, under the same
			// bindRequested guard.
			this.bindService(new Intent(this, AudioCacheService.class), this.audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_PREFIX + "STATE_CHANGED");
			intentFilter.addAction(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(BROADCAST_PREFIX + "POSITION_CHANGED");
			intentFilter.addAction(BROADCAST_PREFIX + "TRACK_CHANGED");
			intentFilter.addAction(BROADCAST_PREFIX + "ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zalvorio.musikdj2019.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalvorio.musikdj2019.Audio487748.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zalvorio.musikdj2019.Audio487748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zalvorio.musikdj2019.Audio487748.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zalvorio.musikdj2019.Audio487748.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zalvorio.musikdj2019.Audio487748.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		this.updateSeekBarAndTimes();
	}

	/**
	 * Stops blinking and forces the time visible; timeViewVisible keeps its current phase.
	 */
	private void showCurrentTimeView() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads REPEAT_MODE as written by setRepeatMode, defaulting to OFF; valueOf throws
	 * IllegalArgumentException for a stored name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = this.getAudioPreferences();
		Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		return repeatMode;
	}

	/**
	 * The saved preference wins; the playlist, then the service, then OFF are consulted only when
	 * no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;
		repeatMode = this.getSavedRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE as written by setShuffleMode, defaulting to SEQUENTIAL; an unknown
	 * stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = this.getAudioPreferences();
		Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		return shuffleMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode;
		shuffleMode = this.getSavedShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while this activity's playlist is playing, and exactly one of the two
		// buttons is visible.
		boolean bPlaying = isPlaying && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (bPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (bPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle drawable and tints it with iconColor; SHUFFLE keeps the
	 * current drawable and tints it with accentColor, so the active mode stands out.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		int shuffleColor;
		ImageButton iconView = this.findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					iconView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleColor = this.iconColor;
					break;
				}
				case SHUFFLE: {
					shuffleColor = this.accentColor;
					break;
				}
				default: {
					iconView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			iconView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable; OFF
	 * ends tinted with iconColor and both active modes with accentColor, the SRC_IN filter being
	 * applied last.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		int repeatColor;
		ImageView iconView = this.findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			switch (repeatMode) {
				case OFF: {
					iconView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatColor = this.iconColor;
					break;
				}
				case ONE_TRACK: {
					iconView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatColor = this.accentColor;
					break;
				}
				case ALL_TRACKS: {
					iconView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatColor = this.accentColor;
					break;
				}
				default: {
					iconView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			iconView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service, the local playlist, the icon and the REPEAT_MODE preference
	 * that getRepeatMode reads first, then shows the message if one is given; menu callers pass
	 * null and get no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (showMessage != null && showMessage.length() > 0) {
			this.showToast(showMessage);
		}
	}

	/**
	 * Choosing SHUFFLE shuffles the local playlist and the service's playlist, but the service's
	 * is reshuffled only when it does not match the local one or there is no local one. The mode
	 * is stored under PLAYLIST_MODE for getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (this.playlist != null ? !servicePlaylist.matches(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (showMessage != null && showMessage.length() > 0) {
			this.showToast(showMessage);
		}
	}

	/**
	 * Preferences opened by a fixed name, unlike getPreferences, which holds the list position in
	 * a file for this activity.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("com.zalvorio.musikdj2019.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Creates the adapter on first use, with this activity as click listener and context menu
	 * creator, and afterwards only swaps in the new playlist; the saved scroll position is
	 * reapplied. A pending auto-play track, or track 0 when reloadPending is set, starts only if
	 * the service is stopped, or paused on another playlist, so a service that is playing keeps
	 * playing.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new TrackListAdapter(this, this, this,
					this.playlist, R.layout.audio_list_row_audio487748));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		this.restoreListPosition();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean bSame = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !bSame) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if (!this.reloadPending) {
					return;
				}
				boolean bSame = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !bSame) {
					this.playTrack(0);
				}
			}
			this.reloadPending = false;
		}
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the service's position. Callers
	 * assign this.playlist before calling, so the matches test compares the service's playlist
	 * with the new one. If they do not match but are isSameAs, the current index is carried over
	 * and the service's state copied in; a different playlist returns early, and a service without
	 * a playlist simply receives the new one.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = this.audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.matches((Object) this.playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					// Example: the service's list is at index 2 but the item playing sits at 5 in
					// the new list; getItem(2) is not that item, so indexOf finds 5. A URI match
					// is tried when indexOf gives -1, and an invalid result leaves the new list's
					// index untouched.
					if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex),
							this.audioService.getCurrentItem())) {
						AudioItem currentTrack = this.audioService.getCurrentItem();
						if (currentTrack != null) {
							currentIndex = newPlaylist.indexOf(currentTrack);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.retryCount = 0;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettingsAndSave. If write access is now granted,
		// the stored request resumes through requestSaveAsSound, which may still ask for storage
		// permission; otherwise the pending pair is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.requestSaveAsSound(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the share text for one item. A title gets artist, album and year in parentheses,
	 * comma separated and skipping empty ones: title Song, artist A and year 1999 give Song (A,
	 * 1999). Streams append a space and their URI, an item without a title uses its URI alone, and
	 * the result is always wrapped in listening_to, even when empty.
	 */
	private String getListeningToText(AudioItem track) {
		String shareText = "";
		if (track != null) {
			String trackTitle = track.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = track.artist;
				String trackAlbum = track.album;
				String trackYear = track.year;
				boolean hasInfo = false;
				if (trackArtist != null && trackArtist.length() > 0) {
					hasInfo = true;
				}
				boolean hasAlbum = false;
				if (trackAlbum != null && trackAlbum.length() > 0) {
					hasAlbum = true;
				}
				boolean hasYear = false;
				if (trackYear != null && trackYear.length() > 0) {
					hasYear = true;
				}
				if (hasInfo || hasAlbum || hasYear) {
					String info = trackTitle + " (";
					if (hasInfo) {
						info = info + trackArtist;
						if (hasAlbum) {
							info = info + ", " + trackAlbum;
						}
						if (hasYear) {
							info = info + ", " + trackYear;
						}
					} else if (hasAlbum) {
						info = info + trackAlbum;
						if (hasYear) {
							info = info + ", " + trackYear;
						}
					} else if (hasYear) {
						info = info + trackYear;
					}
					trackTitle = info + ")";
				}

				if (track.isStream()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}
					trackTitle = trackTitle + track.uri;
				}

				shareText = trackTitle;
			} else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					shareText = track.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, shareText);
	}

	/**
	 * Hands the current playlist to the manager through the static setter and asks it to write
	 * Audio487748_playlist.json; the PLAYLIST_SAVED broadcast that follows triggers nothing here.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.zalvorio.musikdj2019.Audio487748.PlaylistManager.action.SAVE", null, this,
				Audio487748_PlaylistManager.class);
		i.putExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.FILENAME",
				"Audio487748_playlist.json");
		Audio487748_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(i);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int defaultColor) {
		// A colour of -1 means no swatch: the controls keep their background and only the default
		// tint is applied.
		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout controls = this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColor(defaultColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Works out two colours and tints the controls. With -1 the accent is the text colour of the
	 * toolbar theme when that attribute resolves, and otherwise stays as before; any other value
	 * becomes the accent. iconColor starts as the accent and is replaced by the theme's secondary
	 * colour when the theme resolves; play, pause, prev, next and the times take the accent,
	 * shuffle and repeat the icon colour.
	 */
	private void applyToolbarColor(int color) {
		int toolbarThemeAttr;
		if (color == -1) {
			toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeAttr));
				this.accentColor = color;
			}
		} else {
			this.accentColor = color;
		}
		this.iconColor = this.accentColor;
		toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeAttr), this.accentColor);
		}
		ImageView playIcon = this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}
		TextView currentTime = this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.accentColor);
		}
		ImageView previousButton = this.findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}
	}

	/**
	 * Takes a RingtoneManager type, not a request type: TYPE_RINGTONE (1), TYPE_NOTIFICATION (2)
	 * and TYPE_ALARM (4) map to their names, and anything else throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int rType) {
		int resId;
		if (rType != 4) {
			switch (rType) {
				case 1: {
					resId = R.string.ringtone;
					break;
				}
				case 2: {
					resId = R.string.notification_sound;
					break;
				}
				default: {
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(rType)));
				}
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return this.getString(resId);
	}

	/**
	 * A phone type of 0, TelephonyManager's PHONE_TYPE_NONE, means no phone; a missing manager
	 * counts as a phone being present. The ringtone entry and ringtone setting depend on this.
	 */
	private boolean isPhoneAvailable() {
		boolean isPhoneAvailable = true;
		TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
		if (tm != null && tm.getPhoneType() == 0) {
			isPhoneAvailable = false;
		}
		return isPhoneAvailable;
	}

	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Below Android M, writing system settings needs no separate grant, so the result is true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean z = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			z = Settings.System.canWrite(this);
		}
		return z;
	}

	/**
	 * Stores the pending request and asks the user to open the system screen that grants
	 * write-settings access to this package; the result returns in onActivityResult under request
	 * code 50. Negative, other buttons and cancel clear the pending pair.
	 */
	private void requestWriteSettingsAndSave(final int rType, int trackIndex) {
		this.pendingRequestCode = rType;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dlg, int which) {
				switch (which) {
					case -1: {
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						settingsIntent.setData(Uri.parse("package:com.zalvorio.musikdj2019"));
						Audio487748.this.startActivityForResult(settingsIntent, 50);
						return;
					}
					case -2: {
						Audio487748.this.pendingRequestCode = -1;
						Audio487748.this.pendingTrackIndex = -1;
						return;
					}
				}
				Audio487748.this.pendingRequestCode = -1;
				Audio487748.this.pendingTrackIndex = -1;
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio487748.this.pendingRequestCode = -1;
				Audio487748.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Checks in turn for mounted external storage, a playlist, a valid index with an item, a
	 * non-stream item, and a phone unless the type is not a ringtone, showing a toast for the
	 * first failing check. On success SetRingtoneService receives the item, the playlist folder
	 * and the type, and replies through broadcasts to SetRingtoneReceiver.
	 */
	private void setAsSound(final int trackIndex, int rType) {
		if (Audio487748.isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						if (this.isPhoneAvailable() || rType != 1) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.zalvorio.musikdj2019.SetRingtoneService.RINGTONE_TYPE", rType);
							this.startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
								this.getSoundTypeName(rType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
					this.getSoundTypeName(rType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio487748_activity_title);
		ViewStub controlsStub = this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameResId == -1) {
			this.appNameResId = ThemeColors.getDefault(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitleText(this.statusText);
			}
			this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = this.getIntent();
		if (intent != null) {
			// AutoPlayTrack is read on every create and is -1 when absent.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.reloadPending = false;
		// While the manager is idle, the playlist is set up now: expandable resources are loaded
		// through the manager with a one-day maximum age, or 0 when track info was showing or
		// pending; other resources are built straight from the arrays and shown. While it is busy,
		// the expandable flag is recomputed only on a fresh start, the spinner shows during an
		// expansion, and the result arrives through PlaylistManagerReceiver.
		if (!Audio487748_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio487748_track_types, R.array.Audio487748_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				long maxAge = 86400000L;
				if (this.showingTrackInfo || trackInfoPending) {
					maxAge = 0L;
				}
				this.startPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio487748/playlist_3";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio487748_track_files, R.array.Audio487748_track_titles, R.array.Audio487748_track_descriptions, R.array.Audio487748_track_types);
				resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio487748_track_types, R.array.Audio487748_track_files);
			}
			if (Audio487748_PlaylistManager.isExpanding(this)) {
				this.showRefreshItem();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyToolbarColor resolve the accent from the toolbar theme until
		// onToolbarSwatchReady supplies a colour.
		this.applyToolbarColor(-1);
	}

	@Override
	public void onDestroy() {
		// Cancels the details fetch so its callback does not act on a destroyed screen, and drops
		// the service reference; unbinding already happened in onStop.
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio487748_PlaylistManager.isBusy(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
		}
		if (this.audioCacheBound || this.bindRequested) {
			this.unbindService(this.audioCacheConnection);
			this.audioCacheBound = false;
			this.bindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshItem();
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions carry no row and are ignored.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && this.isPhoneAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationSoundAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmSoundAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		// Item id -1 carries no position and goes to the superclass, as do unknown groups; every
		// handled group returns true even when its checks fail.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 6: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						this.pendingTrackItem = audioItem;
						this.showDialog(3);
					}
				}
				handled = true;
				break;
			}
			case 1: {
				// Sound groups go through the write-settings screen first on Android M and later
				// when that access is missing, and otherwise straight to the storage permission
				// step.
				if (this.ringtoneAllowed) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !this.canWriteSettings()) {
						this.requestWriteSettingsAndSave(1, itemId);
					} else {
						this.requestSaveAsSound(1, itemId);
					}
				}
				handled = true;
				break;
			}
			case 2: {
				if (this.notificationSoundAllowed) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !this.canWriteSettings()) {
						this.requestWriteSettingsAndSave(2, itemId);
					} else {
						this.requestSaveAsSound(2, itemId);
					}
				}
				handled = true;
				break;
			}
			case 3: {
				if (this.alarmSoundAllowed) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !this.canWriteSettings()) {
						this.requestWriteSettingsAndSave(3, itemId);
					} else {
						this.requestSaveAsSound(3, itemId);
					}
				}
				handled = true;
				break;
			}
			case 4: {
				if (this.shareAllowed) {
					Intent intent;
					int toastMessage;
					if (this.playlist != null) {
						String shareText;
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							shareText = this.getListeningToText(audioItem);
							if (shareText.length() == 0) {
								shareText = this.getString(R.string.listening_to,
										ThemeColors.getName(this, this.appNameResId));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							intent = null;
							toastMessage = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
						}
					} else {
						intent = null;
						toastMessage = R.string.error_no_playlist;
						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				handled = true;
				break;
			}
			case 11: {
				// Download then play: the cache service gets a PendingIntent that sends PLAY for
				// this track to AudioService, carrying the playlist id, the manager's action
				// prefix, the title and a second PendingIntent that reloads the playlist file.
				// Each PendingIntent takes its own IdGenerator request code, since getService
				// returns the existing one for an equal intent with the same code.
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						boolean success = true;
						int requestCode = IdGenerator.next();
						Playlist playlist = this.playlist;
						String trackTitle = audioItem.title;
						Intent autoPlayIntent = new Intent("com.zalvorio.musikdj2019.audio.action.PLAY", null, this,
								AudioService.class);
						autoPlayIntent.putExtra("com.zalvorio.musikdj2019.extra.TRACK_INDEX", itemId);
						autoPlayIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							autoPlayIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_ID", playlist.id);
						}
						autoPlayIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_MANAGER_PREFIX",
								Audio487748_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							autoPlayIntent.putExtra("com.zalvorio.musikdj2019.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio487748_PlaylistManager.createLoadIntent(this,
								"Audio487748_playlist.json");
						autoPlayIntent.putExtra("com.zalvorio.musikdj2019.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
						if (autoPlayPendingIntent != null) {
							// A bound cache service is called directly; otherwise the download
							// starts through an intent carrying the same URI and autoplay
							// PendingIntent.
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.uri, false,
										true, autoPlayPendingIntent);
							} else {
								Intent cacheService = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								cacheService.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", audioItem.uri);
								cacheService.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY", true);
								cacheService.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
								this.startService(cacheService);
							}
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							success = false;
						}
						if (success) {
							getEventName();
							this.getActivityTitleForAnalytics();
						}
					}
				}
				handled = true;
				break;
			}
			case 12: {
				Intent intent;
				// Download without playing, by direct call or by intent as in group 11; live
				// streams and items that are not downloadable are skipped.
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.startDownload(audioItem.uri);
						} else {
							intent = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.zalvorio.musikdj2019.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				handled = true;
				break;
			}
			case 13: {
				// Cancelling needs the bound cache service; without it nothing happens.
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				handled = true;
				break;
			}
			case 16: {
				Intent intent;
				// Pause (16) and stop (17) act only when the service holds this playlist and the
				// item is its current track.
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.retryCount = 0;
					this.audioService.setAutoPlay(false);
					intent = new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			}
			case 17: {
				Intent intent;
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.retryCount = 0;
					this.audioService.setAutoPlay(false);
					intent = new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			}
			case 19: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCached(audioItem.uri);
						} else {
							Intent intent = new Intent("com.zalvorio.musikdj2019.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalvorio.musikdj2019.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						}
					}
				}
				handled = true;
				break;
			}
			case 18: {
				// For the current track the service seeks to 0 and the cached size is reset to 0;
				// for another track only the size is reset, which needs the cache service. The
				// list is redrawn when anything changed.
				if (this.audioService != null && this.playlist != null) {
					boolean trackMatch = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
					boolean needRefresh = false;
					if (trackMatch) {
						this.audioService.retryCount = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
						}
						needRefresh = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			}
			case 14:
			case 15: {
				// Both groups play the chosen track like a tap on its row.
				this.playTrack(itemId);
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return handled;
	}

	/**
	 * Builds audio_event from the lower-cased activity type.
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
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
	 * Applies manager results. LOADED and EXPANDED replace the local playlist with the manager's,
	 * apply the saved modes, sync it with the service and redraw; LOADED also saves it and
	 * refreshes the seek bar and blink, and EXPANDED stops the spinner. NOT_LOADED falls back to
	 * expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalvorio.musikdj2019.Audio487748.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the swap: the service gets the new playlist only when it holds
				// none or one isSameAs the current local playlist; a service busy with another
				// playlist is left alone, and no service means no update.
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				// Modes are read from preferences before the swap, so the loaded file cannot
				// override the modes last stored by setRepeatMode and setShuffleMode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio487748_PlaylistManager.getCurrentPlaylist();
				// A null playlist from the manager leaves the screen unchanged.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBarAndTimes();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.zalvorio.musikdj2019.Audio487748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.zalvorio.musikdj2019.Audio487748.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio487748_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshItem();
			} else if (!"com.zalvorio.musikdj2019.Audio487748.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.zalvorio.musikdj2019.Audio487748.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.zalvorio.musikdj2019.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshItem();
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
	 * Reflects service broadcasts in the controls, but only while the service plays this playlist;
	 * broadcasts about any other playlist are dropped at the top.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ((BROADCAST_PREFIX + "STATE_CHANGED").equals(action)) {
				String stateString = intent.getStringExtra("com.zalvorio.musikdj2019.extra.STATE");
				intent.getIntExtra("com.zalvorio.musikdj2019.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				// Preparing resets the time and shows pause; Stopped resets everything and blanks
				// a real title; Playing rebuilds the bar, which restarts the progress loop; Paused
				// shows play and starts the blinking time. The list is redrawn after every state
				// change.
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showCurrentTimeView();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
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
						showCurrentTimeView();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						updateSeekBarAndTimes();
						updatePlayPauseButtons(true);
						showCurrentTimeView();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ((BROADCAST_PREFIX + "POSITION_CHANGED").equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.zalvorio.musikdj2019.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ((BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
				String nowPlaying = intent.getStringExtra("com.zalvorio.musikdj2019.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped and a real title is showing, matching the Stopped handling above.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitleText(nowPlaying);
			} else if (!(BROADCAST_PREFIX + "TRACK_CHANGED").equals(action)
					&& (BROADCAST_PREFIX + "ERROR").equals(action)) {
				String err = intent.getStringExtra("com.zalvorio.musikdj2019.extra.ERROR_MESSAGE");
				if (err != null) {
					setTrackTitleText(err);
				}
			}
		}
	}

	/**
	 * Background pass that brings cache flags and states in line with the network and the files. A
	 * cached flag stays set only on Wi-Fi with the file present, and a DOWNLOADED item becomes
	 * cached under those conditions and NONE otherwise. It returns whether anything changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio487748 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist activityPlaylist = this.activity.playlist;
			boolean bChanged = false;
			if (activityPlaylist != null && this.activity.audioCacheService != null) {
				boolean bWifi = NetworkUtils.isWifi();
				boolean bOnline = NetworkUtils.isOnline();
				// With the service bound, QUEUED downloads start when online, PLAYING or STREAMING
				// marks on items not being played become STOPPED, and the playing item gets
				// STREAMING, PLAYING or PAUSED from the service. When the service plays another
				// playlist, the current item is AudioItem.empty(), so no item matches.
				if (this.activity.audioService != null) {
					boolean bSame = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem currentItem = bSame ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					bChanged = false;
					// isCancelled is checked on every step, so onStop's cancel ends the loop
					// early.
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean bFound = item.isSameAs(currentItem);
							if (this.activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									// Example: a cached item while off Wi-Fi fails this test, its
									// flag is cleared and bChanged becomes true.
									if (!(bWifi && this.activity.isCachedFilePresent(cacheItem.filename))) {
										this.activity.audioCacheService.setItemFlag(uri, false);
										bChanged = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (bWifi && this.activity.isCachedFilePresent(cacheItem.filename)) {
										this.activity.audioCacheService.setItemFlag(uri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.State.NONE);
									}
									bChanged = true;
								}
								CacheItem.State status = cacheItem.state;
								if (bOnline && status == CacheItem.State.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.startDownload(item.uri);
									}
								} else if ((status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING) && (!bSame || !bFound)) {
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.State.STOPPED);
									bChanged = true;
								}
							}
							if (bSame && bFound) {
								AudioCacheService cacheService;
								CacheItem.State newStatus;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										cacheService = this.activity.audioCacheService;
										newStatus = CacheItem.State.STREAMING;
									} else {
										cacheService = this.activity.audioCacheService;
										newStatus = CacheItem.State.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										// A current item that is neither playing nor paused keeps
										// its status.
										continue;
									}
									cacheService = this.activity.audioCacheService;
									newStatus = CacheItem.State.PAUSED;
								}
								cacheService.setItemStatus(uri, newStatus);
								bChanged = true;
							}
						}
					}
				} else {
					// Without the audio service, only the cached-flag reconciliation runs.
					int count = this.activity.playlist.size();
					bChanged = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (bWifi && this.activity.isCachedFilePresent(cacheItem.filename)) {
										continue;
									}
									this.activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.State.DOWNLOADED) {
										continue;
									}
									if (bWifi && this.activity.isCachedFilePresent(cacheItem.filename)) {
										this.activity.audioCacheService.setItemFlag(uri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.State.NONE);
									}
								}
								bChanged = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService cacheService = this.activity.audioCacheService;
			}
			return bChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean bChanged = (Boolean) result;
			if (!this.isCancelled() && bChanged && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
