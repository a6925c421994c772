/*
 * One-method callback; RemoteTrackInfoTask calls it on the main thread from onPostExecute.
 */
package com.mivorio.dev94794.app96303;

/**
 * Receives the metadata read from a track: TrackInfo.empty() when nothing could be read.
 */
interface TrackCallback {
	void onTrackInfoLoaded(TrackInfo track);
}
