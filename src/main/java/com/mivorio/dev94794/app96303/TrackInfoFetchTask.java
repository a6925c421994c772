/*
 * Wraps a single IcyMetadataTask built in the constructor; an AsyncTask runs only once, so each
 * instance can be executed only once.
 */
package com.mivorio.dev94794.app96303;

import android.os.AsyncTask;

/**
 * Fetches a stream's ICY name and current title for the track info dialog. It runs an
 * IcyMetadataTask on the thread pool (a stream read can take a while) and hands the result to
 * its TrackInfoFetchCallback; a cancelled fetch delivers nothing.
 */
final class TrackInfoFetchTask implements Cancellable {
	private final IcyMetadataTask task;

	TrackInfoFetchTask(TrackInfoFetchCallback callback) {
		this.task = new IcyMetadataTask(callback, AudioService.ICY_TIMEOUT_MS);
	}

	final void execute(String url) {
		// IcyMetadataTask reads its parameters as a String[].
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { url });
	}

	@Override
	public final boolean cancel(boolean mayInterruptIfRunning) {
		// The task is detached from its callback before it is cancelled; the return value is the
		// AsyncTask's own cancel result.
		task.detach();
		return task.cancel(mayInterruptIfRunning);
	}
}
