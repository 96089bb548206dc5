/*
 * Runs download requests one at a time on the IntentService worker thread. onStartCommand runs on
 * the main thread as each intent arrives. So a CANCEL puts its URL into the shared set at once,
 * and the download in progress checks that set between reads. The CANCEL intent is queued as well,
 * and when its turn comes it removes its own mark. Each download writes the HTTP body to a ".part"
 * file, reports progress, and then renames the file to the target.
 */
package com.zalvorio.musikdj2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into a temp file beside TO_PATH and renames it to TO_PATH, one request at a
 * time. Every reply is a local broadcast that echoes the request's extras.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.zalvorio.musikdj2019.";
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
	private static final String CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final long PROGRESS_STEP = 64 * 1024;

	/** URLs whose download is called off; the CANCEL intent lands here before it is queued. */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String from = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		if (CANCEL.equals(intent.getAction())) {
			cancelled.remove(from);
			return;
		}
		File to = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
		// Without OVERWRITE, a target that already exists counts as downloaded, and no connection
		// is opened.
		if (!intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && to.exists()) {
			reply("DOWNLOADED", intent);
			return;
		}
		File temp = new File(to.getPath() + ".part");
		reply("DOWNLOADING", intent);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			// The type is cut down to a bare lowercase MIME type, so "Audio/MPEG; charset=x"
			// becomes "audio/mpeg". It is then matched exactly against the refused list.
			type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
			ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(type)) {
				throw new IOException("Unacceptable content type " + type);
			}
			// This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
			// unchanged.
			long total = connection.getContentLengthLong();
			long bytes = 0;
			long reported = 0;
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				for (int n; (n = in.read(buffer)) > 0; ) {
					// remove() uses up the mark, so a later request for the same URL is not
					// cancelled by it.
					if (cancelled.remove(from)) {
						// The stream is closed before the delete so the partial file is no longer
						// open for writing.
						out.close();
						temp.delete();
						reply("CANCELLED", intent);
						return;
					}
					out.write(buffer, 0, n);
					bytes += n;
					// With full 8192-byte reads, reports go out at 65536, 131072, ... bytes, once
					// per 64 KiB.
					if (bytes - reported >= PROGRESS_STEP) {
						reported = bytes;
						Intent progress = new Intent().putExtras(intent);
						progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes);
						progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
						reply("PROGRESS", progress);
					}
				}
			}
			// The target is only touched after the whole body has been written, so a failure
			// leaves just the ".part" file, which the catch below deletes.
			if (!temp.renameTo(to)) {
				throw new IOException("Unable to rename " + temp + " to " + to);
			}
			reply("DOWNLOADED", intent);
		} catch (IOException e) {
			temp.delete();
			Intent error = new Intent().putExtras(intent);
			error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.toString());
			reply("ERROR", error);
		}
	}

	private void reply(String name, Intent extras) {
		// Each reply carries the request's extras, so receivers can match it to the URL and path
		// they asked for.
		Intent intent = new Intent(BROADCAST + name).putExtras(extras).addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
