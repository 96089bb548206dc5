package com.zalvorio.musikdj2019;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's entries by track URL, at most size of them: the least recently used entry is dropped
 * first and its file deleted. A track's file lies in the cache directory on external storage, named
 * after the last path segment of its URL. Stored one entry a line: state, flag, size, URL (tabs).
 */
public class AudioCacheMap {
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public interface DeleteListener {
		void onFileDeleted(String from, String path, boolean deleted);
	}

	DeleteListener deleteListener;
	AdHolder.StatusListener statusListener;

	private final Map<String, CacheItem> entries;

	public AudioCacheMap(final int size, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= size) {
					return false;
				}
				String path = getFilePath(eldest.getKey());
				File file = new File(path);
				if (file.exists()) {
					boolean deleted = file.delete();
					DeleteListener listener = AudioCacheMap.this.deleteListener;
					if (listener != null) {
						listener.onFileDeleted(eldest.getKey(), path, deleted);
					}
				}
				return true;
			}
		};
	}

	private CacheItem entry(String key) {
		CacheItem item = entries.get(key);
		if (item == null) {
			item = CacheItem.empty();
			item.filename = Uri.parse(key).getLastPathSegment();
			entries.put(key, item);
		}
		return item;
	}

	public synchronized boolean isDownloaded(String key) {
		return entries.containsKey(key);
	}

	public synchronized boolean isInCache(String key) {
		CacheItem item = entries.get(key);
		return item != null && item.cached;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = entries.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.State getState(String key) {
		return getItem(key).state;
	}

	public void setState(String key, CacheItem.State state) {
		synchronized (this) {
			entry(key).state = state;
		}
		AdHolder.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized void setFlag(String key, boolean cached) {
		entry(key).cached = cached;
	}

	public synchronized void setSize(String key, int size) {
		entry(key).size = size;
	}

	public void setSizeAndState(String key, int size, CacheItem.State state) {
		setSize(key, size);
		setState(key, state);
	}

	public synchronized void setTempPath(String key, String path) {
		entry(key).tempPath = path;
	}

	/** Where a running download of the track is written until it is complete. */
	public String getTempPath(String key) {
		return getFilePath(key) + ".part";
	}

	/** The temp path recorded on the entry, empty when none is. */
	public synchronized String getPartialPath(String key) {
		String path = getItem(key).tempPath;
		return path != null ? path : "";
	}

	/** Takes in the entries of other; where both hold a URL, other's entry wins. */
	public synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			entries.putAll(other.entries);
		}
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.zalvorio.musikdj2019/cache").getPath();
	}

	/** The usable cached copy of a track in audio_cache.dat, the cache file the screens share, or null. */
	static String getCachedCopy(String url) {
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		String path = cache != null && cache.isInCache(url) ? cache.getFilePath(url) : null;
		return path != null && new File(path).isFile() ? path : null;
	}

	public String getFilePath(String key) {
		String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
		return name != null ? new File(getDirectory(), name).getPath() : "";
	}

	synchronized void readFrom(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		try {
			for (String line; (line = reader.readLine()) != null; ) {
				String[] fields = line.split("\t", 4);
				CacheItem item = entry(fields[3]);
				item.state = CacheItem.State.valueOf(fields[0]);
				item.cached = Boolean.parseBoolean(fields[1]);
				item.size = Integer.parseInt(fields[2]);
			}
		} finally {
			reader.close();
		}
	}

	/** Opened under the map's lock, so two writers of one map never write the file at once. */
	synchronized void writeTo(File file) throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
		try {
			for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
				CacheItem item = e.getValue();
				writer.write(item.state.name() + "\t" + item.cached + "\t" + item.size + "\t" + e.getKey() + "\n");
			}
		} finally {
			writer.close();
		}
	}
}
