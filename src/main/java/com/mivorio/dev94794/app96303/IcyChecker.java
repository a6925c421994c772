/*
 * Downloads a URL to a file with fixed timeouts. It rejects non-2xx HTTP answers and listed
 * content types before any data is read. It then copies the body in 8 KB chunks, adding each chunk
 * to the progress object and reporting at most every REPORT_INTERVAL_MS. The complete flag becomes
 * true only after the file is closed and the final report does not cancel. The finally block
 * deletes the target on every other exit: a cancel, an exception, or the early returns.
 */
package com.mivorio.dev94794.app96303;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP transfer behind FileDownloader.
 */
final class IcyChecker {
	/**
	 * Progress (and the cancel check) is reported at most this often.
	 */
	private static final long REPORT_INTERVAL_MS = 200;

	private IcyChecker() {
	}

	/**
	 * GETs url into target, sending accept (when given) as the Accept header. A failed answer or a
	 * content type in unacceptableMimeTypes is an IOException whose message is the error. Each chunk
	 * is added to progress with addBytes, and onProgress(total length, -1 if unknown) reports it;
	 * when that returns true the download is cancelled: it stops and deletes the partial file. Any
	 * failure deletes the partial file as well.
	 */
	static void download(String url, File target, String accept, Collection<String> unacceptableMimeTypes, TimedSource progress) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		// Timeouts are in milliseconds: 15 s to connect and 30 s for each read.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		if (accept != null && accept.length() > 0)
			connection.setRequestProperty("Accept", accept);
		InputStream in = null;
		OutputStream out = null;
		boolean complete = false;
		try {
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				// Integer division keeps only the class of the status code; e.g. 304 gives 3 and
				// throws, 206 gives 2 and passes.
				if (http.getResponseCode() / 100 != 2)
					throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
			}
			if (unacceptableMimeTypes != null && FileFetcher.hasContentType(connection, unacceptableMimeTypes))
				throw new IOException("Unacceptable content type: " + connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US));
			// URLConnection gives -1 when the length is unknown, and that -1 is passed on to
			// onProgress.
			long total = connection.getContentLength();
			in = connection.getInputStream();
			out = new FileOutputStream(target);
			// An initial report before any data lets a cancel take effect at once. Returning
			// leaves complete false, so the finally block deletes the file.
			if (progress.onProgress(total))
				return;
			byte[] buffer = new byte[8192];
			// Milliseconds taken from nanoTime, which changes to the wall clock do not affect.
			long lastReport = System.nanoTime() / 1000000;
			for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
				out.write(buffer, 0, count);
				progress.addBytes(count);
				long now = System.nanoTime() / 1000000;
				// Example: with chunks arriving every 50 ms, only about every fourth chunk
				// triggers a report and a cancel check.
				if (now - lastReport >= REPORT_INTERVAL_MS) {
					lastReport = now;
					if (progress.onProgress(total))
						return;
				}
			}
			// Closed here so a failing close still throws with complete false. Nulling out stops
			// the finally block from closing it a second time.
			out.close();
			out = null;
			// A final report is always made, even when the last chunk fell inside the interval. A
			// cancel at this point still discards the finished file.
			complete = !progress.onProgress(total);
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).disconnect();
			if (!complete)
				target.delete();
		}
	}

	private static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// nothing left to do with it
			}
		}
	}
}
