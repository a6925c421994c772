/*
 * Loads one URI's metadata off the main thread: doInBackground picks a data source from the URI's
 * form, reads it through MetadataLoadTask.readTrackInfo and releases the retriever in every case.
 * onPostExecute passes the result to the listener only if the task was not cancelled.
 */
package com.mivorio.dev94794.app96303;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the metadata of a file by its URI (remote or local path), the way MetadataLoadTask reads
 * a bundled asset. Any failure gives TrackInfo.empty(); a cancelled task delivers nothing.
 */
final class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements Cancellable {
	private TrackCallback listener;

	RemoteTrackInfoTask(TrackCallback listener) {
		this.listener = listener;
	}

	@Override
	protected final TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			String uri = params[0];
			String path = FileUtils.isFileUrl(uri) ? Uri.parse(uri).getPath() : uri;
			// Only a leading slash counts as local; everything else goes to the URI form with an
			// empty header map.
			if (path != null && path.startsWith("/")) {
				mmr.setDataSource(path);
			} else {
				mmr.setDataSource(uri, new HashMap<String, String>());
			}
			return MetadataLoadTask.readTrackInfo(mmr);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return TrackInfo.empty();
		} finally {
			try {
				mmr.release();
			} catch (Exception e) {
				// nothing more to free
			}
		}
	}

	@Override
	protected final void onCancelled() {
		listener = null;
	}

	@Override
	protected final void onPostExecute(TrackInfo track) {
		if (!isCancelled() && listener != null) {
			listener.onTrackInfoLoaded(track);
		}
	}
}
