package com.zalvorio.musikdj2019;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Reads the SHOUTcast v1 status page (/7.html) of a live stream's server. */
public class StreamInfoTask extends TrackInfoTask<String, DownloadResult> {
	/** A page that is not a status line. */
	static final int NOT_A_STATUS_PAGE = -1;
	/** No answer: no server, a bad URL or a broken connection. */
	static final int NO_ANSWER = -2;
	/** An answer that is not usable, such as HTTP 404. */
	static final int UNUSABLE_ANSWER = -3;
	// Such servers send the status page only to a browser; any other client gets the stream.
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
	private static final int TIMEOUT_MS = 15000;
	private static final int MAX_PAGE_CHARS = 16384;

	interface DownloadListener {
		/** Once per fetch that is not cancelled, also when it failed (the result's error code). */
		void onDownloaded(DownloadResult result);

		/** Before onDownloaded when the fetch failed; html is the page text for -1 and -3. */
		void onError(String html, int errorCode);
	}

	private final DownloadListener listener;
	private String html;

	StreamInfoTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	DownloadResult read(String streamUrl) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			boolean ok = connection.getResponseCode() / 100 == 2;
			InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
			this.html = in == null ? "" : readText(in);
			if (!ok) {
				return new DownloadResult(UNUSABLE_ANSWER);
			}
			DownloadResult result = DownloadResult.parse(this.html.replaceAll("<[^>]*>", ""));
			return result != null ? result : new DownloadResult(NOT_A_STATUS_PAGE);
		} catch (IOException e) {
			return new DownloadResult(NO_ANSWER);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String readText(InputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			char[] buffer = new char[4096];
			int n;
			while (text.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1) {
				text.append(buffer, 0, n);
			}
		}
		return text.toString();
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		if (result.getErrorCode() < 0) {
			this.listener.onError(this.html, result.getErrorCode());
		}
		this.listener.onDownloaded(result);
	}
}
