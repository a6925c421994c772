/*
 * Shows the same track info dialog as TrackInfoCallback, but only with the item's title and
 * description; artist, album, year and the remaining field are always blank. The fields are set
 * and setupTrackInfoDialog is called before showDialog(2), and the fallback is then recorded in
 * analytics.
 */
package com.mivorio.dev94794.app96303;

final class TrackInfoErrorRunnable implements Runnable {
	final Podcast121 podcast;
	final AudioItem item;

	TrackInfoErrorRunnable(Podcast121 activity, AudioItem item) {
		this.podcast = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.stopNowPlayingUpdater();
		podcast.dismissMediaDialogs();
		podcast.trackInfoTitleText = item.getTitle();
		podcast.trackInfoArtistText = "";
		podcast.trackInfoAlbumText = "";
		podcast.trackInfoYearText = "";
		podcast.trackInfoShoutcastText = "";
		podcast.trackInfoDescriptionText = item.getDescription();
		podcast.setupTrackInfoDialog();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		AnalyticsHelper.sendFallbackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
