/*
 * Copies a track into the shared media store and makes it the default sound for one sound type,
 * run on the IntentService worker thread. It reads the item, its asset folder and the type from
 * intent extras, then opens an input stream on the asset, the cached copy or the file path of the
 * item's URI. Below Android Q it writes the public file first and inserts a row whose DATA column
 * names that file. From Q it inserts the row first and writes into the output stream MediaStore
 * opens for it. The reply broadcast is sent after the try, whether it finished or caught an
 * IOException or RuntimeException.
 */
package com.zalvorio.musikdj2019;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset of the playlist's folder, its cached copy, or a file) to the public folder for its sound
 * type, adds it to MediaStore as that type and makes it the default. Replies RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix of the extra keys and of the reply actions, so a success is broadcast as PREFIX +
	 * "RINGTONE_SET".
	 */
	private static final String PREFIX = "com.zalvorio.musikdj2019.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra means a ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless every step up to setting the default returns normally.
		String reply = "ERROR";
		// Only non-asset items have a cached copy. When none is found, the path part of the item's
		// URI is opened instead.
		String cached = item.isAsset() ? null : AudioCacheMap.getCachedCopy(item.uri);
		// Try-with-resources closes the input on both branches. copy() only closes the output it
		// is given.
		try (InputStream in = item.isAsset()
				? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
				: new FileInputStream(cached != null ? cached : Uri.parse(item.uri).getPath())) {
			// Any type other than alarm or notification goes to the ringtones folder, but then all
			// three IS_ flags below are false unless the type is TYPE_RINGTONE.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			// The stored file keeps the source's last path segment as its name.
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The extension is the text after the last dot, so "song.mp3" gives "mp3". A name with
			// no dot gives index -1 + 1 = 0, so the whole name is looked up as the extension.
			values.put(MediaStore.MediaColumns.MIME_TYPE,
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// Stays null on Q and later. The check at the insert's end uses it to tell which copy
			// path was taken.
			File file = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: MediaStore places the file in the public folder and hands a stream.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				// The file is written before the insert, so the DATA path stored in the row names
				// a file that already holds the audio.
				file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				file.getParentFile().mkdirs();
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			}
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null URI means no row was made. Throwing here lands in the catch, so the reply
			// stays ERROR.
			if (uri == null) {
				throw new IOException("MediaStore refused " + name);
			}
			if (file == null) {
				// On Q and later the audio goes into the stream opened for the new row.
				copy(in, getContentResolver().openOutputStream(uri));
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			reply = "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			Log.w("SetRingtoneService", e);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + reply));
	}

	/**
	 * Closes the output even when a read or write fails. The input is left to the caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// The loop stops when read returns -1 at end of stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
