/*
 * Called with the stream's ICY values: it fills the activity's track info fields, replaces dialog
 * 3 and any media dialogs with dialog 2, and then logs the view.
 */
package com.mivorio.dev94794.app96303;

/**
 * Shows dialog 2 for a stream: the item's title and description, and the stream's ICY name and
 * current title as the Shoutcast text. Artist, album and year stay blank.
 */
final class TrackInfoFetchCallback implements MetadataListener {
	final Podcast121 podcast;
	final AudioItem item;

	TrackInfoFetchCallback(Podcast121 activity, AudioItem item) {
		this.podcast = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(String streamTitle, String streamName) {
		podcast.removeDialog(3);
		podcast.stopNowPlayingUpdater();
		podcast.trackInfoTitleText = item.getTitle();
		podcast.trackInfoArtistText = "";
		podcast.trackInfoAlbumText = "";
		podcast.trackInfoYearText = "";
		// "name\ntitle", or either one alone.
		String shoutcast = (streamName != null) ? streamName : "";
		if (streamTitle != null && streamTitle.length() > 0) {
			// E.g. name "Radio" and title "Song" give "Radio\nSong"; a null name with that title
			// gives "Song"; an empty title leaves the name alone.
			shoutcast = (shoutcast.length() > 0) ? shoutcast + '\n' + streamTitle : streamTitle;
		}
		podcast.trackInfoShoutcastText = shoutcast;
		podcast.trackInfoDescriptionText = item.getDescription();
		// The fields are set first, so that setting up the dialog reads the new texts before it is
		// shown.
		podcast.setupTrackInfoDialog();
		podcast.showingTrackInfo = true;
		podcast.dismissMediaDialogs();
		podcast.showDialog(2);
		AnalyticsHelper.sendFallbackEvent("Podcast", "Show Track Info", "Shoutcast");
	}
}
