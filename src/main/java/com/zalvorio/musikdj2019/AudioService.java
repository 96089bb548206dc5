/*
 * Plays one Playlist track at a time: onStartCommand dispatches the control actions, play builds a
 * fresh MediaPlayer for each track and prepares it asynchronously, onPrepared starts it,
 * onCompletion advances through the playlist, and onError retries streams. setState is the single
 * place that switches the foreground notification and the position ticker and announces the state.
 * Player, state and pending-request fields are changed on the main thread. Work arriving from
 * other threads is posted there through the handler. The static instance lets managers reach the
 * running service.
 */
package com.zalvorio.musikdj2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the current Playlist with a MediaPlayer: assets, cached or local files and streams. Screens bind it, hand it their playlist and drive
 * it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it answers with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Playing puts the service in the foreground, Paused and Stopped leave it, and Preparing
	 * leaves the foreground status as it was.
	 */
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	static final String ACTION_PREFIX = "com.zalvorio.musikdj2019.audio.action.";
	static final String BROADCAST_PREFIX = "com.zalvorio.musikdj2019.broadcast.";
	static final String EXTRA_PREFIX = "com.zalvorio.musikdj2019.extra.";
	/**
	 * The cache services post their notifications on this channel too; buildNotification creates
	 * it.
	 */
	private static final String CHANNEL_ID = "audio_cache";
	private static final int NOTIFICATION_ID = 4877;
	/**
	 * Applies to streams only: a failing network track is replayed this many times before fail.
	 */
	private static final int MAX_RETRIES = 3;
	/**
	 * Period of the POSITION_CHANGED broadcasts while Playing.
	 */
	private static final long POSITION_INTERVAL_MILLIS = 1000L;

	/** The running service, for the managers' static calls from their worker threads. */
	private static volatile AudioService instance;

	/** Retries of the current track after a player error; screens reset it before each command. */
	int retryCount;

	/**
	 * Runnables posted from worker threads, and the position ticker, run on the main thread
	 * through this handler.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private boolean prepared;
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;
	private int playerType;
	private boolean autoPlay;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/**
	 * Set by requestPlaylist and read by playlistLoaded. A non-null pendingPlaylistId means an
	 * autoplay request is waiting for that playlist.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private String pendingTitle;

	/**
	 * Reposts itself only while Playing. setState and releasePlayer remove it, so copies do not
	 * pile up.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
						.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getCurrentPosition()));
				handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	/** A manager read a fresh copy of a playlist; an autoplay request waiting for it plays now. */
	static void onPlaylistLoaded(final Playlist loaded) {
		// Read once into a local, because onDestroy may clear the field at any time.
		final AudioService service = instance;
		if (service != null && loaded != null) {
			// Moved to the main thread, where the playlist and player fields are handled.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playlistLoaded(loaded);
				}
			});
		}
	}

	/**
	 * A manager expanded a playlist; it hands over the list as it was before. The expanded list
	 * reaches the service from its screen through setPlaylist.
	 */
	static void onPlaylistExpanded(Playlist previous) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		// A newer service instance that has already registered is left in place.
		if (instance == this) {
			instance = null;
		}
		// This drops the position ticker and any playlistLoaded runnables that are still queued.
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one without an action, does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		// When the extra is absent, the previous player type is kept; it is echoed in every
		// STATE_CHANGED broadcast.
		playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		if (action.equals(getPlayAction())) {
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			// Example: PLAY for playlist "X" while the service holds "Y", or an empty list, goes
			// to requestPlaylist. With "X" held and Paused, and index -1 or the current one,
			// playback resumes. Otherwise the given index plays, or the current track when the
			// index is -1.
			if (playlistId != null && (playlist == null || playlist.size() == 0 || !playlistId.equals(playlist.id))) {
				requestPlaylist(intent, playlistId, index);
			} else if (state == PlaybackState.Paused && playlist != null && (index < 0 || index == playlist.getCurrentIndex())) {
				resume();
			} else {
				// With no playlist and index -1, play(-1) stops playback and reports
				// error_no_playlist.
				play(index < 0 && playlist != null ? playlist.getCurrentIndex() : index);
			}
		} else if (action.equals(getPauseAction())) {
			pause();
		} else if (action.equals(getStopAction())) {
			stop();
		} else if (action.equals(getNextAction())) {
			// next returns false when there is no track to move to, and then nothing changes.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				moved();
			}
		} else if (action.equals(getPreviousAction())) {
			if (playlist != null && playlist.previous()) {
				moved();
			}
		}
		return START_NOT_STICKY;
	}

	/** After NEXT or PREVIOUS: the new current track plays, unless playback is stopped. */
	private void moved() {
		// While stopped, only the new current track is announced and nothing plays.
		if (state == PlaybackState.Stopped) {
			broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		} else {
			play(playlist.getCurrentIndex());
		}
	}

	/** Autoplay of a playlist the service does not hold: have its manager load it first. */
	private void requestPlaylist(Intent intent, String playlistId, int index) {
		// The request is stored before sending, so a playlist that arrives through
		// onPlaylistLoaded finds it waiting.
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		pendingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
		autoPlay = true;
		if (loadIntent != null) {
			try {
				loadIntent.send();
				return;
			} catch (PendingIntent.CanceledException e) {
				// The manager cannot be reached: nothing will be loaded.
			}
		}
		// No load will follow, so the request is dropped and the missing playlist is reported.
		pendingPlaylistId = null;
		broadcastError(getString(R.string.error_no_playlist));
	}

	private void playlistLoaded(Playlist loaded) {
		// A playlist that no request waits for, or one for an older request, is ignored.
		if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
			return;
		}
		pendingPlaylistId = null;
		setPlaylist(loaded);
		if (autoPlay) {
			autoPlay = false;
			int index = pendingTrackIndex;
			// The list may have changed since the request: the title finds the track again.
			if (pendingTitle != null && !(loaded.isValidIndex(index) && pendingTitle.equals(loaded.getItem(index).title))) {
				for (int i = 0; i < loaded.size(); i++) {
					if (pendingTitle.equals(loaded.getItem(i).title)) {
						index = i;
						break;
					}
				}
			}
			play(index);
		}
	}

	private void play(int index) {
		// Released first: callbacks from the old player fail their mp == player checks, and
		// prepared and streaming are reset.
		releasePlayer();
		if (playlist == null || playlist.size() == 0 || !playlist.isValidIndex(index)) {
			currentItem = null;
			setState(PlaybackState.Stopped);
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// Sent before preparing, so screens can show the new track at once.
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		broadcastNowPlayingText();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Preparing is set before the data source is opened; any failure from here on goes to
		// fail.
		setState(PlaybackState.Preparing);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// Asset paths are relative to the playlist's folder, e.g. folder "music" and uri
				// "a.mp3" give "music/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(
						folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// The player needs the descriptor only during setDataSource, so it can be
					// closed right after.
					fd.close();
				}
			} else {
				String uri = currentItem.uri;
				// A usable cached copy plays offline.
				String cached = AudioCacheMap.getCachedCopy(uri);
				if (cached != null) {
					uri = cached;
				} else if (uri.startsWith("file:")) {
					uri = android.net.Uri.parse(uri).getPath();
				}
				// Anything that is not an existing local file, such as an http URL, counts as a
				// stream and gets retries in onError.
				streaming = !new File(uri).isFile();
				player.setDataSource(uri);
			}
			// Returns at once; onPrepared starts playback, or onError reports the failure.
			player.prepareAsync();
		} catch (Exception e) {
			// Any setup error stops playback and reports its message.
			fail(e.getMessage());
		}
	}

	private void resume() {
		// Does nothing unless the track is prepared and paused.
		if (prepared && state == PlaybackState.Paused) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void pause() {
		if (prepared && state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from a player that has already been replaced are ignored.
		if (mp == player) {
			prepared = true;
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		// The playlist's repeat and shuffle modes pick the next track; none follows at the end
		// without repeat.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
			play(playlist.getCurrentIndex());
		} else {
			// With no next track, playback stops and the service stops itself.
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			// retryCount is reset only by screens, so three retries are shared by every failure
			// until the next command.
			if (streaming && retryCount < MAX_RETRIES) {
				retryCount++;
				// The same index is prepared again from scratch.
				play(playlist.getCurrentIndex());
			} else {
				fail("MediaPlayer error " + what + "/" + extra);
			}
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private void fail(String reason) {
		// Read before currentItem is cleared, so the message names the failed track.
		String title = getNowPlayingText();
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.unable_to_play, title) + (reason != null ? ": " + reason : ""));
	}

	private void releasePlayer() {
		// Also resets prepared and streaming, so hasTrack and isStreaming report false until the
		// next track is ready.
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
	}

	private void setState(PlaybackState newState) {
		// A repeated state sends no broadcast and leaves the foreground status unchanged.
		if (state == newState) {
			return;
		}
		state = newState;
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			// Each switch to Playing posts the notification again with the current title.
			startForeground(NOTIFICATION_ID, buildNotification());
			handler.post(positionUpdater);
		} else if (newState != PlaybackState.Preparing) {
			// Paused keeps the notification visible; Stopped removes it.
			stopForeground(newState == PlaybackState.Stopped);
		}
		broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
				.putExtra(EXTRA_PREFIX + "STATE", newState.name())
				.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
	}

	private Notification buildNotification() {
		// Channels exist only from Android O on; creating an existing channel again has no effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(true)
				.setOnlyAlertOnce(true);
		if (playlist != null && playlist.id != null) {
			// The playlist id is the class name of the screen that plays it.
			Intent open = new Intent().setClassName(this, playlist.id)
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// With request code 0 and FLAG_UPDATE_CURRENT, each notification updates the extras of
			// the same PendingIntent.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void broadcastNowPlayingText() {
		broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
				.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must list that category.
		broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// Only the list is replaced: a track that is playing keeps playing, and currentItem still
		// refers to it.
		this.playlist = playlist;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True when the current track comes over the network. */
	public boolean isStreaming() {
		return player != null && streaming;
	}

	/** True once the current track is prepared, so duration and position are known. */
	public boolean hasTrack() {
		return player != null && prepared;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** In ms; -1 while no track is prepared. */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	/** In ms; -1 while no track is prepared. */
	public int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int millis) {
		// A seek while the track is still preparing is ignored.
		if (hasTrack()) {
			player.seekTo(millis);
		}
	}

	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		// An empty or missing title falls back to the uri.
		return currentItem.title != null && currentItem.title.length() != 0 ? currentItem.title : currentItem.uri;
	}

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	/** Whether a playlist that arrives for a waiting autoplay request starts playing. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// The playlist's own mode wins; the service's value is used only while there is no
		// playlist or its mode is null.
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Kept on the service as well, and getRepeatMode returns it while no playlist mode is set.
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Without a playlist or a playlist mode, tracks follow in order.
		return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
