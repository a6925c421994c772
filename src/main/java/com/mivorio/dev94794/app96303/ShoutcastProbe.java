/*
 * Runs once per metadata read: it marks the service's metadata task done and builds the stream. It
 * then lets the check callback act, and afterwards either shows the song or polls again.
 */
package com.mivorio.dev94794.app96303;

/**
 * Turns the ICY read made before a stream starts into a ShoutcastStream: online when the stream
 * gave a name or a title. ShoutcastCheckCallback then starts playback or shows the error; once
 * playing, the first song goes to PlaybackListener, which keeps the metadata polling going.
 */
final class ShoutcastProbe implements MetadataListener {
	final AudioService service;

	ShoutcastProbe(AudioService service) {
		this.service = service;
	}

	@Override
	public void onMetadata(String streamTitle, String streamName) {
		AudioService.onMetadataTaskDone(service);
		boolean found = (streamTitle != null && streamTitle.length() > 0) || (streamName != null && streamName.length() > 0);
		ShoutcastStream stream = found ? new ShoutcastStream(true, streamName, streamTitle) : ShoutcastStream.empty();
		new ShoutcastCheckCallback(service).onStreamInfo(stream);
		// The state is read after the check callback has run, so a stream that the callback just
		// started counts as playing.
		if (service.playerState == PlayerState.Playing) {
			if (stream.getCurrentSong().length() > 0) {
				new PlaybackListener(service).onStreamInfo(stream);
			} else {
				// No song yet, so the current item is polled again after the disconnected
				// interval.
				service.scheduleMetadataUpdate(service.currentItem.getUri(), AudioService.METADATA_INTERVAL_DISCONNECTED);
			}
		}
	}
}
