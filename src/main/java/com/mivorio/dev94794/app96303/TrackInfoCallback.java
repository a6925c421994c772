/*
 * Receives loaded track details for one item and shows them. It removes dialog 3 and stops the
 * now-playing updater, then takes the title and description from the item. Artist, album and year
 * come from trackInfo, or are blank when trackInfo is null. setupTrackInfoDialog fills the dialog
 * before dialog 2 is shown.
 */
package com.mivorio.dev94794.app96303;

final class TrackInfoCallback implements TrackCallback {
	final Podcast121 podcast;
	final AudioItem item;

	TrackInfoCallback(Podcast121 activity, AudioItem item) {
		this.podcast = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.stopNowPlayingUpdater();
		podcast.trackInfoTitleText = item.getTitle();
		if (trackInfo != null) {
			podcast.trackInfoArtistText = trackInfo.getArtist();
			podcast.trackInfoAlbumText = trackInfo.getAlbum();
			podcast.trackInfoYearText = trackInfo.getYear();
		} else {
			podcast.trackInfoArtistText = "";
			podcast.trackInfoAlbumText = "";
			podcast.trackInfoYearText = "";
		}
		podcast.trackInfoShoutcastText = "";
		podcast.trackInfoDescriptionText = item.getDescription();
		podcast.setupTrackInfoDialog();
		podcast.showingTrackInfo = true;
		podcast.dismissMediaDialogs();
		podcast.showDialog(2);
		AnalyticsHelper.sendFallbackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
