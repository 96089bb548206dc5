/*
 * Station stand-in: NOT part of the app. A small HTTP server on localhost that stands in for the
 * radio and podcast hosts that the track data names, so that streams, track info and feeds can be
 * tried on this machine. Plain Java, run as it is by the JDK:
 *
 *     java [-Dstation.title=...] [-Dstation.bitrate=128] [-Dstation.max=100] [-Dstation.file=a.mp3]
 *          stubs/Station.java [port] [folder]
 *
 * Port 8750 and the current folder by default. Paths:
 *   /stream           the stream: loops one audio file of the folder (station.file, else the first
 *                     one found) to each client at the bitrate for as long as it stays connected
 *   /7.html           the SHOUTcast v1 status line of this server: CURRENTLISTENERS,STREAMSTATUS,
 *                     PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE in an HTML body
 *   /feed.xml         an RSS 2.0 podcast feed of the folder's audio files
 *   /episodes/<file>  those files
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Runs an HTTP server on the loopback address that loops an audio file to stream clients, reports
 * them in a status line, and serves the folder's audio files with an RSS feed. Each stream handler
 * adds its client's address to a shared listener list under a lock and removes it once writing
 * fails. The status handler reads that list and the peak count under the same lock.
 */
public class Station {
	private static final List<String> AUDIO = Arrays.asList("mp3", "ogg", "m4a", "aac", "wav", "opus", "flac");

	private final HttpServer server;
	private final File folder;
	private final String title = System.getProperty("station.title");
	private final int bitrate = Integer.getInteger("station.bitrate", 128);
	private final int maxListeners = Integer.getInteger("station.max", 100);
	private final List<String> listeners = new ArrayList<>(); // address of each connected /stream client
	private int peakListeners;

	public static void main(String[] args) throws IOException {
		Station station = new Station(args.length > 0 ? Integer.parseInt(args[0]) : 8750,
				new File(args.length > 1 ? args[1] : "."));
		System.out.println("Station stand-in on http://localhost:" + station.port() + "/ serving " + station.folder.getAbsolutePath());
	}

	public Station(int port, File folder) throws IOException {
		this.folder = folder;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.setExecutor(Executors.newCachedThreadPool()); // each stream client keeps a thread
		this.server.createContext("/stream", this::stream);
		this.server.createContext("/7.html", this::status);
		this.server.createContext("/feed.xml", this::feed);
		this.server.createContext("/episodes/", this::episode);
		this.server.start();
	}

	public int port() {
		return this.server.getAddress().getPort();
	}

	public void stop() {
		this.server.stop(0);
	}

	private List<File> audioFiles() {
		List<File> found = new ArrayList<>();
		File[] files = this.folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile() && AUDIO.contains(extension(file.getName()))) {
					found.add(file);
				}
			}
		}
		return found;
	}

	private File streamFile() {
		String name = System.getProperty("station.file");
		if (name != null) {
			File file = new File(this.folder, name);
			return file.isFile() ? file : null;
		}
		List<File> files = audioFiles();
		return files.isEmpty() ? null : files.get(0);
	}

	private void stream(HttpExchange exchange) throws IOException {
		File file = streamFile();
		if (file == null) {
			send(exchange, 404, "text/plain", "no audio file to stream".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this.listeners) {
			// Listeners are added without any check against maxListeners, which only appears in
			// the status line. A SHOUTcast server refuses new listeners once it is full.
			this.listeners.add(address);
			this.peakListeners = Math.max(this.peakListeners, this.listeners.size());
		}
		exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
		// Only icy-br is set, and any Icy-MetaData request header is ignored, so no icy-metaint
		// metadata is interleaved with the audio. A SHOUTcast server inserts song titles into the
		// stream when a client asks for them.
		exchange.getResponseHeaders().set("icy-br", String.valueOf(this.bitrate));
		byte[] chunk = new byte[Math.max(1, this.bitrate * 125 / 4)]; // a quarter second of audio
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.sendResponseHeaders(200, 0);
			while (true) {
				try (InputStream in = new FileInputStream(file)) {
					int n;
					while ((n = in.readNBytes(chunk, 0, chunk.length)) > 0) {
						out.write(chunk, 0, n);
						out.flush();
						Thread.sleep(250);
					}
				}
			}
		} catch (IOException | InterruptedException gone) {
			// the client left
		} finally {
			synchronized (this.listeners) {
				this.listeners.remove(address);
			}
			exchange.close();
		}
	}

	private void status(HttpExchange exchange) throws IOException {
		File file = streamFile();
		String song = this.title != null ? this.title : file != null ? file.getName().replaceFirst("\\.[^.]*$", "") : "";
		String line;
		synchronized (this.listeners) {
			line = this.listeners.size() + "," + (file != null ? 1 : 0) + "," + this.peakListeners + "," + this.maxListeners + ","
					+ new HashSet<>(this.listeners).size() + "," + this.bitrate + "," + song;
		}
		String page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line + "</body></html>";
		send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private void feed(HttpExchange exchange) throws IOException {
		String base = "http://localhost:" + port();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
				.append("<title>").append(escape(this.folder.getAbsoluteFile().getName())).append("</title>\n")
				.append("<link>").append(base).append("/</link>\n<description>Episodes served by the station stand-in</description>\n");
		for (File file : audioFiles()) {
			String url = base + "/episodes/" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8).replace("+", "%20");
			xml.append("<item>\n<title>").append(escape(file.getName().replaceFirst("\\.[^.]*$", ""))).append("</title>\n")
					.append("<pubDate>").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC))).append("</pubDate>\n")
					.append("<guid>").append(escape(url)).append("</guid>\n")
					.append("<enclosure url=\"").append(escape(url)).append("\" length=\"").append(file.length())
					.append("\" type=\"").append(type(file.getName())).append("\"/>\n</item>\n");
		}
		xml.append("</channel>\n</rss>\n");
		send(exchange, 200, "application/rss+xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void episode(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/episodes/".length());
		File file = new File(this.folder, name);
		if (name.contains("/") || name.contains("\\") || !audioFiles().contains(file)) {
			send(exchange, 404, "text/plain", "no such episode".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, type(name), Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(code, head ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!head) {
				out.write(body);
			}
		}
	}

	private static String extension(String name) {
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
	}

	private static String type(String name) {
		switch (extension(name)) {
			case "mp3":
				return "audio/mpeg";
			case "m4a":
			case "aac":
				return "audio/mp4";
			case "wav":
				return "audio/wav";
			default:
				return "audio/" + extension(name);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
