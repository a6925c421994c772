/*
 * Updates the episode screen from FileDownloader broadcasts: download progress text and bar,
 * cancellation and errors. Each action is acted on only when its FROM_URI extra is non-empty and
 * equals episode.getCurrentUri(), so broadcasts about other downloads are dropped. The receiver
 * reads and writes the episode's downloadProgress field and looks the bar up lazily. Every handled
 * broadcast ends with updateMenuVisibility, so the menu matches the new state.
 */
package com.mivorio.dev94794.app96303;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows FileDownloader progress, cancellation and errors, but only for the shown episode's URI.
 */
public class EpisodeFileDownloaderReceiver extends BroadcastReceiver {
	/**
	 * The screen whose URI filters the broadcasts and whose views and status this receiver writes
	 * to.
	 */
	final Podcast121_Episode episode;

	public EpisodeFileDownloaderReceiver(Podcast121_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.mivorio.dev94794.app96303.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String uri = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI");
			if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				long bytes = intent.getLongExtra("com.mivorio.dev94794.app96303.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.mivorio.dev94794.app96303.extra.TOTAL_BYTES", 0);
				// With a known total, both the text and the bar are updated, using counts
				// converted to int by TimeFormat.scaleBytes. With a total of 0 or less, only the
				// text changes and the bar keeps its last state.
				if(total > 0) {
					// Progress text comes from the progress_size_format_string resource, filled
					// with the downloaded and total byte counts.
					episode.setStatusText("Downloading " + TimeFormat.formatProgress(bytes, total, episode.getString(R.string.progress_size_format_string)));
					int progressBytes = TimeFormat.scaleBytes(bytes);
					int progressTotal= TimeFormat.scaleBytes(total);
					episode.setDownloadProgress(progressBytes, progressTotal);
				}
				else {
					// With no known total, only the downloaded size is shown, e.g. "Downloading
					// 3.2 MB", assuming formatSize picks the unit.
					episode.setStatusText("Downloading " + TimeFormat.formatSize(bytes, "%.1f %s"));
				}
				// Called after every progress step so menu items that depend on the download state
				// follow it.
				episode.updateMenuVisibility();
			}
		}
		else if("com.mivorio.dev94794.app96303.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI");
			if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				// The status is set before the bar is hidden, so the text changes even if the
				// layout has no download_progress view.
				episode.setStatus(CacheItemSource.CANCELLED);
				// Looked up once and cached on the episode; when the layout lacks the view it
				// stays null and is looked up again next time.
				if(episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if(episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}

				episode.updateMenuVisibility();
			}
		}
		else if("com.mivorio.dev94794.app96303.FileDownloader.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI");
			if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				final String errorMsg = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.ERROR_MESSAGE");
				// A non-empty message replaces the status text; without one the generic ERROR
				// status is used instead.
				if(errorMsg != null && errorMsg.length() > 0) {
					episode.setStatusText("Error: " + errorMsg);
				}
				else {
					episode.setStatus(CacheItemSource.ERROR);
				}
				// The bar is hidden on error, whether or not a message came with it.
				if(episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if(episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateMenuVisibility();
			}
		}
	}
}
