package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the podcast's web host, so that no run or test reaches an outside address: a small
 * HTTP server on localhost:8121 that serves the files under stubs/podcast-host/ by path
 * (/podcast121/episode2.mp3 is stubs/podcast-host/podcast121/episode2.mp3) with a content type from
 * the extension (.mp3 audio/mpeg, .html text/html), and 404 for anything missing. The folder can be
 * moved with the system property podcasthost.root. setChunkDelay slows the transfer down (a pause
 * after each 8 KB), so that a test can cancel a download while it runs. The files under /live/ act
 * as a live radio stream: a client that asks for ICY metadata (Icy-MetaData: 1) gets icy-name and
 * icy-metaint: 8192, then 8 KB of audio, the metadata block StreamTitle='...'; (setStreamTitle)
 * and the end of the response.
 */
public final class PodcastHost {
	public static final int PORT = 8121;

	private static HttpServer server;
	private static volatile long chunkDelayMs;
	private static volatile String streamTitle = "";
	static final int ICY_METAINT = 8192;

	private PodcastHost() {
	}

	/**
	 * Starts the server unless it runs already; returns the base URL, http://localhost:8121.
	 */
	public static synchronized String start() throws IOException {
		if (server == null) {
			final File root = new File(System.getProperty("podcasthost.root", "stubs/podcast-host")).getAbsoluteFile();
			HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
			created.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					serve(root, exchange);
				}
			});
			ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "PodcastHost");
					thread.setDaemon(true);
					return thread;
				}
			});
			created.setExecutor(executor);
			created.start();
			server = created;
		}
		return "http://localhost:" + PORT;
	}

	/**
	 * The song that the /live/ stream names in its ICY metadata; "" (the default)
	 * sends an empty block.
	 */
	public static void setStreamTitle(String title) {
		streamTitle = title;
	}

	/**
	 * Pause after each 8 KB sent; 0 (the default) sends at full speed.
	 */
	public static void setChunkDelay(long ms) {
		chunkDelayMs = ms;
	}

	private static void serve(File root, HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			File file = new File(root, path);
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			if (path.contains("..") || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
			boolean icy = path.startsWith("/live/") && "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
			if (icy) {
				exchange.getResponseHeaders().set("icy-name", "Podcast 121 live");
				exchange.getResponseHeaders().set("icy-metaint", String.valueOf(ICY_METAINT));
			}
			exchange.sendResponseHeaders(200, head ? -1 : icy ? 0 : file.length());
			if (head)
				return;
			InputStream in = new FileInputStream(file);
			OutputStream out = exchange.getResponseBody();
			try {
				// Only one metadata block is sent before the response ends, whereas an ICY stream
				// repeats a block after every icy-metaint bytes of audio while the client listens.
				if (icy) {
					byte[] audio = new byte[ICY_METAINT];
					new java.io.DataInputStream(in).readFully(audio);
					byte[] meta = ("StreamTitle='" + streamTitle + "';").getBytes("UTF-8");
					int blocks = (meta.length + 15) / 16;
					out.write(audio);
					out.write(blocks);
					out.write(java.util.Arrays.copyOf(meta, blocks * 16));
					return;
				}
				byte[] buffer = new byte[8192];
				for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
					out.write(buffer, 0, count);
					out.flush();
					if (chunkDelayMs > 0)
						Thread.sleep(chunkDelayMs);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			exchange.close();
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".mp3"))
			return "audio/mpeg";
		if (name.endsWith(".html"))
			return "text/html";
		return "application/octet-stream";
	}
}
