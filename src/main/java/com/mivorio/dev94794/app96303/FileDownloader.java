/*
 * Downloads files on the IntentService worker thread, one queued request at a time, and reports
 * each stage through broadcasts that carry the source URL. A request gives a source URL, a target
 * file or directory, and optional accept header, rejected MIME types, overwrite and autoplay
 * extras. The worker resolves the target, holds a WiFi lock, and hands the transfer to IcyChecker
 * with a DownloadCallback kept in a field. CANCEL intents act at once in onStartCommand on the
 * main thread by setting the shared cancelled flags, which the worker checks when the transfer
 * returns.
 */
package com.mivorio.dev94794.app96303;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
	 * hence volatile; sourceUrl likewise holds the current download for CANCEL to compare against.
	 */
	private volatile boolean cancelled;
	private volatile String sourceUrl;

	DownloadCallback downloadCallback;

	public FileDownloader() {
		super("FileDownloader");
	}

	private File downloadFile(String sourceUrl, String targetPath, String accept, Collection<String> unacceptable, boolean allowOverwrite) {
		if (sourceUrl == null || targetPath == null) {
			return null;
		}

		File targetFile = new File(targetPath);

		// A directory target gets a filename guessed from the URL; if that fails,
		// IllegalArgumentException is thrown, which the IOException handler below does not catch.
		if (targetFile.isDirectory()) {
			String filename = URLUtil.guessFileName(sourceUrl, null, null);
			if (filename == null) {
				throw new IllegalArgumentException("Could not determine filename.");
			}
			targetFile = new File(targetFile, filename);
		}

		// With overwrite off, an existing file is returned untouched, so onHandleIntent still
		// broadcasts DOWNLOADED for it unless cancelled.
		if (!allowOverwrite && targetFile.exists()) {
			return targetFile;
		}

		WifiLock wl = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {
			if (wl != null) {
				// With reference counting off, one release frees the lock however often it was
				// acquired; a failed acquire is only logged and the download goes on without it.
				wl.setReferenceCounted(false);
				try {
					wl.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			// The resolved absolute path, including any guessed filename, is what the DOWNLOADING
			// broadcast reports.
			targetPath = targetFile.getAbsolutePath();

			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev94794.app96303.FileDownloader.broadcast.DOWNLOADING");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", sourceUrl);
			broadcast.putExtra("com.mivorio.dev94794.app96303.extra.TO_PATH", targetPath);
			sendBroadcast(broadcast);

			// Kept in a field so onDestroy and a CANCEL on the main thread can set its cancelled
			// flag while this transfer runs.
			downloadCallback = new DownloadCallback(this, sourceUrl);
			IcyChecker.download(sourceUrl, targetFile, accept, unacceptable, downloadCallback);
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(sourceUrl, e.getMessage());
			return null;
		} finally {
			if (wl != null && wl.isHeld()) {
				wl.release();
			}
		}

		return targetFile;
	}

	private void broadcastCancelled(String sourceUrl) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev94794.app96303.FileDownloader.broadcast.CANCELLED");
		broadcast.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", sourceUrl);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	private void broadcastError(String sourceUrl, String errorMessage) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev94794.app96303.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", sourceUrl);
		broadcast.putExtra("com.mivorio.dev94794.app96303.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(broadcast);
	}

	/**
	 * Package-visible so code outside this class can report byte counts for a source URL.
	 */
	final void broadcastProgress(String sourceUrl, long progress, long total) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev94794.app96303.FileDownloader.broadcast.PROGRESS");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", sourceUrl);
		broadcast.putExtra("com.mivorio.dev94794.app96303.extra.PROGRESS_BYTES", progress);
		broadcast.putExtra("com.mivorio.dev94794.app96303.extra.TOTAL_BYTES", total);
		sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		// Setting both flags lets a transfer still running when the service is destroyed see the
		// cancellation.
		cancelled = true;
		if (downloadCallback != null) {
			downloadCallback.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL command acted in onStartCommand; it is queued only so the service stops as usual.
		if ("com.mivorio.dev94794.app96303.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Reset per request, so a cancel aimed at an earlier download does not stop this one.
		cancelled = false;
		sourceUrl = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI");
		String targetPath = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.TO_PATH");
		String accept = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev94794.app96303.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true; a missing source or target sends ERROR with whatever source
		// URL was given, possibly null.
		boolean allowOverwrite = intent.getBooleanExtra("com.mivorio.dev94794.app96303.extra.OVERWRITE", true);

		if (sourceUrl == null || targetPath == null) {
			broadcastError(sourceUrl, "Invalid Parameters");
			return;
		}

		File targetFile = downloadFile(sourceUrl, targetPath, accept, unacceptable, allowOverwrite);

		// Checked first, so a cancelled download reports CANCELLED even if a file was returned.
		if (cancelled) {
			broadcastCancelled(sourceUrl);
		} else if (targetFile != null) {
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev94794.app96303.extra.AUTOPLAY", false);

			// Broadcast Complete
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev94794.app96303.FileDownloader.broadcast.DOWNLOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", sourceUrl);
			broadcast.putExtra("com.mivorio.dev94794.app96303.extra.TO_PATH", targetFile.getAbsolutePath());
			broadcast.putExtra("com.mivorio.dev94794.app96303.extra.AUTOPLAY", autoplay);
			sendBroadcast(broadcast);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (intent.getAction() != null)) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev94794.app96303.FileDownloader.action.CANCEL")) {
					String uri = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI");
					// A null URI cancels whatever is running; otherwise only a non-empty URI equal
					// to the current source does. The transfer then stops, and onHandleIntent sends
					// CANCELLED; queued downloads still run.
					if (uri == null || uri.length() > 0 && uri.equals(sourceUrl)) {
						cancelled = true;
						if (downloadCallback != null) {
							downloadCallback.cancelled = true;
						}
					}
				}
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
