package com.zalvorio.musikdj2019;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's tracks in display order, with the current track, the repeat and shuffle modes and,
 * while shuffling, a random play order of its own.
 */
public class Playlist extends PlaylistDetails {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Why the playlist moves on: the user asked, or the current track finished playing. */
	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	public enum PlaylistLoadMode { AUTOMATIC }

	/** The owning screen's class name. */
	public String id;
	/** The asset folder, "AudioX/playlist_N"; folder holds the same. */
	public String name;
	public String folder;
	public PlaylistLoadMode loadMode;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	private int[] playOrder;

	Playlist(List<AudioItem> items) {
		this.items = items;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** An index out of range leaves no current track. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return currentIndex == index;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. A finished track repeats under ONE_TRACK; past the
	 * last track the order starts again unless repeat is OFF.
	 *
	 * @return false when no track follows (the current one stays).
	 */
	public boolean next(AdvanceReason reason) {
		if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		return step(1);
	}

	/** @return false when no track comes before (the current one stays). */
	public boolean previous() {
		return step(-1);
	}

	/** Makes a new random play order that starts with the current track; the display order stays. */
	public void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		int[] shuffled = new int[order.size()];
		for (int i = 0; i < shuffled.length; i++) {
			shuffled[i] = order.get(i);
		}
		playOrder = shuffled;
	}

	private boolean step(int delta) {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		if (shuffled && (playOrder == null || playOrder.length != count)) {
			shuffle();
		}
		int position = currentIndex;
		if (shuffled) {
			position = -1;
			for (int i = 0; i < count; i++) {
				if (playOrder[i] == currentIndex) {
					position = i;
				}
			}
		}
		if (position < 0) {
			position = 0;
		} else {
			position += delta;
			if (position < 0 || position >= count) {
				if (repeatMode == RepeatMode.OFF) {
					return false;
				}
				position = (position + count) % count;
			}
		}
		currentIndex = shuffled ? playOrder[position] : position;
		return true;
	}

	/** The same logical playlist: the same owner id. */
	public boolean isSameAs(Playlist other) {
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/** This very object. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** Whether the screen's arrays hold a feed, which only an expansion online turns into tracks. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED) {
				return true;
			}
		}
		return false;
	}

	/** Called before a screen syncs its playlist with the service's; nothing needs doing. */
	public static void prepare() {
	}

	/**
	 * Builds a playlist from a screen's four parallel arrays, on the UI thread from resources or
	 * on a worker thread with its feeds expanded into their episodes.
	 */
	public static class PlaylistBuilder extends PlaylistDetails {
		private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

		/** The owning screen's class name. */
		public String id;
		/** The asset folder, "AudioX/playlist_N". */
		public String name;
		public PlaylistLoadMode loadMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean started, finished, cancelled, failed;
		private volatile HttpURLConnection connection;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of the four arrays; feeds, which need the network, are left out. */
		public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
			Resources r = context.getResources();
			String[] fileNames = r.getStringArray(files);
			String[] titleTexts = r.getStringArray(titles);
			String[] descriptionTexts = r.getStringArray(descriptions);
			String[] typeNames = r.getStringArray(types);
			for (int i = 0; i < fileNames.length; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.parse(typeNames[i]);
				if (type != AudioItem.TrackType.FEED) {
					items.add(new AudioItem(fileNames[i], text(titleTexts, i), text(descriptionTexts, i), type));
				}
			}
			return this;
		}

		/**
		 * Adds the tracks of the four arrays, each feed fetched and replaced by its episodes. Runs
		 * on a worker thread; a feed that cannot be read makes build() return null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
					if (type == AudioItem.TrackType.FEED) {
						readFeed(files[i], text(titles, i));
					} else {
						items.add(new AudioItem(files[i], text(titles, i), text(descriptions, i), type));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				failed = true;
			} finally {
				finished = true;
			}
			return this;
		}

		private void readFeed(String url, String feedTitle) throws IOException, XmlPullParserException {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			connection = c;
			try {
				if (cancelled) {
					return;
				}
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
				}
				try (InputStream in = c.getInputStream()) {
					parseFeed(in, feedTitle);
				}
			} finally {
				connection = null;
				c.disconnect();
			}
		}

		/** RSS 2.0: one downloadable track per item with an enclosure (or a link). */
		private void parseFeed(InputStream in, String feedTitle) throws IOException, XmlPullParserException {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, null);
			String album = null, author = null;
			AudioItem episode = null;
			String pubDate = null;
			for (int event = p.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = p.next()) {
				String tag = p.getName();
				if (event == XmlPullParser.START_TAG) {
					if ("item".equals(tag)) {
						episode = new AudioItem(null, "", "", AudioItem.TrackType.DOWNLOAD);
						episode.artist = author;
						pubDate = null;
					} else if (episode == null && p.getDepth() == 3) {
						if ("title".equals(tag)) {
							album = p.nextText();
						} else if ("author".equals(tag) || "itunes:author".equals(tag)) {
							author = p.nextText();
						}
					} else if (episode != null && p.getDepth() == 4) {
						if ("title".equals(tag)) {
							episode.title = p.nextText();
						} else if ("description".equals(tag)) {
							episode.description = p.nextText();
						} else if ("enclosure".equals(tag)) {
							episode.uri = p.getAttributeValue(null, "url");
						} else if ("link".equals(tag) && episode.uri == null) {
							episode.uri = p.nextText().trim();
						} else if ("author".equals(tag) || "itunes:author".equals(tag)) {
							episode.artist = p.nextText();
						} else if ("pubDate".equals(tag)) {
							pubDate = p.nextText();
						}
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
					if (!TextUtils.isEmpty(episode.uri)) {
						episode.album = TextUtils.isEmpty(feedTitle) ? album : feedTitle;
						Matcher year = YEAR.matcher(pubDate == null ? "" : pubDate);
						episode.year = year.find() ? year.group(1) : null;
						items.add(episode);
					}
					episode = null;
				}
			}
		}

		private static String text(String[] texts, int i) {
			return i < texts.length ? texts[i] : "";
		}

		/** Stops an expansion; safe from any thread. */
		public void cancel() {
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** An expansion is under way. */
		public boolean isRunning() {
			return started && !finished;
		}

		/** No expansion has started yet. */
		public boolean isPending() {
			return !started;
		}

		/** @return the playlist, or null after a cancelled or failed expansion. */
		public Playlist build() {
			if (cancelled || failed) {
				return null;
			}
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.name = name;
			playlist.folder = name;
			playlist.loadMode = loadMode;
			if (shuffleMode != null) {
				playlist.shuffleMode = shuffleMode;
			}
			if (repeatMode != null) {
				playlist.repeatMode = repeatMode;
			}
			playlist.copyDetails(this);
			return playlist;
		}
	}

	/**
	 * A playlist saved as JSON in the app's files: a header (timestamp, id, name, load mode) that
	 * open() reads, then the tracks that readPlaylist() reads, so an old file is rejected without
	 * reading its tracks.
	 */
	public static class PlaylistFile {
		public enum LoadState { IDLE, OPENED, READING, WRITING, DONE, NOT_FOUND, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to stop a read. */
		public volatile LoadState state = LoadState.IDLE;
		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		private String file, id, name;
		private PlaylistLoadMode loadMode;

		public PlaylistFile() {
			this(null);
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the header of the file. */
		public void open(Context context, String file) throws IOException {
			this.file = file;
			JsonReader reader = startReading(context);
			if (reader != null) {
				try (JsonReader r = reader) {
					readFields(r);
					moveTo(LoadState.OPENED);
				} catch (IOException | RuntimeException e) {
					throw failed(e);
				}
			}
		}

		/** Reads the tracks of the file that open() read the header of. */
		public Playlist readPlaylist(Context context) throws IOException {
			if (file == null) {
				throw new IOException("No playlist file opened");
			}
			JsonReader reader = startReading(context);
			if (reader == null) {
				throw new InterruptedIOException("Reading " + file + " was cancelled");
			}
			try (JsonReader r = reader) {
				readFields(r);
				List<AudioItem> items = new ArrayList<>();
				if (r.hasNext()) {
					r.beginArray();
					while (r.hasNext()) {
						if (isCancelled()) {
							throw new InterruptedIOException("Reading " + file + " was cancelled");
						}
						items.add(readItem(r));
					}
				}
				Playlist result = new Playlist(items);
				result.id = id;
				result.name = name;
				result.folder = name;
				result.loadMode = loadMode;
				moveTo(LoadState.DONE);
				return result;
			} catch (InterruptedIOException e) {
				throw e;
			} catch (IOException | RuntimeException e) {
				throw failed(e);
			}
		}

		/** Writes the playlist with the time of now. */
		public void save(Context context, String file) throws IOException {
			state = LoadState.WRITING;
			timestamp = System.currentTimeMillis();
			try (JsonWriter w = new JsonWriter(new OutputStreamWriter(
					context.openFileOutput(file, Context.MODE_PRIVATE), StandardCharsets.UTF_8))) {
				w.beginObject();
				w.name("timestamp").value(timestamp);
				w.name("id").value(playlist.id);
				w.name("name").value(playlist.name);
				w.name("loadMode").value(playlist.loadMode == null ? null : playlist.loadMode.name());
				w.name("tracks").beginArray();
				for (AudioItem item : playlist.items) {
					w.beginObject();
					w.name("uri").value(item.uri);
					w.name("title").value(item.title);
					w.name("description").value(item.description);
					w.name("album").value(item.album);
					w.name("artist").value(item.artist);
					w.name("year").value(item.year);
					w.name("type").value(item.type.name());
					w.endObject();
				}
				w.endArray();
				w.endObject();
			} catch (IOException | RuntimeException e) {
				throw failed(e);
			}
			state = LoadState.DONE;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		/** The header is read and the tracks are not yet. */
		public boolean isPending() {
			return state == LoadState.OPENED;
		}

		public boolean isRunning() {
			return state == LoadState.READING || state == LoadState.WRITING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/** @return the reader, or null if cancelled. */
		private JsonReader startReading(Context context) throws IOException {
			if (!moveTo(LoadState.READING)) {
				return null;
			}
			try {
				return new JsonReader(new InputStreamReader(context.openFileInput(file), StandardCharsets.UTF_8));
			} catch (FileNotFoundException e) {
				moveTo(LoadState.NOT_FOUND);
				throw e;
			}
		}

		/** Reads the header's fields; stops before the tracks. */
		private void readFields(JsonReader r) throws IOException {
			r.beginObject();
			while (r.hasNext()) {
				String key = r.nextName();
				if ("tracks".equals(key)) {
					return;
				} else if ("timestamp".equals(key)) {
					timestamp = r.nextLong();
				} else if ("id".equals(key)) {
					id = string(r);
				} else if ("name".equals(key)) {
					name = string(r);
				} else if ("loadMode".equals(key)) {
					String mode = string(r);
					loadMode = mode == null ? null : PlaylistLoadMode.valueOf(mode);
				} else {
					r.skipValue();
				}
			}
		}

		private static AudioItem readItem(JsonReader r) throws IOException {
			AudioItem item = new AudioItem(null, null, null, null);
			r.beginObject();
			while (r.hasNext()) {
				String key = r.nextName();
				String value = string(r);
				if ("uri".equals(key)) {
					item.uri = value;
				} else if ("title".equals(key)) {
					item.title = value;
				} else if ("description".equals(key)) {
					item.description = value;
				} else if ("album".equals(key)) {
					item.album = value;
				} else if ("artist".equals(key)) {
					item.artist = value;
				} else if ("year".equals(key)) {
					item.year = value;
				} else if ("type".equals(key)) {
					item.type = AudioItem.TrackType.valueOf(value);
				}
			}
			r.endObject();
			return item;
		}

		private static String string(JsonReader r) throws IOException {
			if (r.peek() == JsonToken.NULL) {
				r.nextNull();
				return null;
			}
			return r.nextString();
		}

		/** Moves to the given state unless a cancel came first. */
		private boolean moveTo(LoadState next) {
			if (state == LoadState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		private IOException failed(Exception e) {
			moveTo(LoadState.FAILED);
			return e instanceof IOException ? (IOException) e : new IOException(e);
		}
	}
}
