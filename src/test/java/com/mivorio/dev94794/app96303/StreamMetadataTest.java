/*
 * Plays a one-track live playlist through AudioService against PodcastHost and checks two
 * outcomes. In the first, the served StreamTitle is joined to the track title in the now-playing
 * text and is refreshed only once the service's metadata interval has passed. In the second, an
 * episode URL played as a stream ends in one ERROR broadcast. The stream title is static state in
 * PodcastHost, so it is reset after each test.
 */
package com.mivorio.dev94794.app96303;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import podcasthost.PodcastHost;

/** A live stream's ICY StreamTitle becomes the now-playing text, polled at the service's intervals. */
@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTest
{
	@After
	public void noTitle()
	{
		// Without this reset, the next test's stream would still name this test's song, because
		// the title is static.
		PodcastHost.setStreamTitle("");
	}

	static void waitText(final AudioService service, final String text)
	{
		AppHost.waitFor(text, new Callable<Boolean>() {
			public Boolean call()
			{
				return service.getNowPlayingText().equals(text);
			}
		});
	}

	static AudioService playStream(String url)
	{
		Podcast121 list = PlaybackTest.launch();
		AudioService service = list.audioService;
		service.setPlaylist(new PlaylistBuilder("Live/radio", "Radio").setTracks(new String[] { url },
				new String[] { "Radio 121" }, new String[] { "" }, new String[] { "stream" }).build());
		// Index 0 is the playlist's only track, the live URL.
		list.startService(new Intent(service.getPlayAction()).putExtra(PlaybackTest.P + "extra.TRACK_INDEX", 0));
		// Lets the service handle the start intent before the caller begins waiting.
		AppHost.settle();
		return service;
	}

	@Test
	public void streamTitleUpdatesNowPlayingText()
	{
		PodcastHost.setStreamTitle("First song");
		AudioService service = playStream(AppHost.LIVE);
		PlaybackTest.waitPlaying(service);
		waitText(service, "Radio 121 - First song");
		// 17 characters: "StreamTitle='...';" fills its two 16-byte blocks to the last byte.
		PodcastHost.setStreamTitle("Live: Second song");
		// The poll period depends on the connection type, so the clock steps below are taken
		// relative to whichever interval applies.
		long interval = NetworkUtils.isMobileOrRoamingConnected(service)
				? AudioService.METADATA_INTERVAL_CONNECTED : AudioService.METADATA_INTERVAL_DISCONNECTED;
		// This stops 2000 ms short of the next poll, so the old title must still be showing.
		AppHost.advance(interval - 2000);
		assertEquals("Radio 121 - First song", service.getNowPlayingText());
		// This moves the clock 1000 ms past the poll (interval - 2000 + 3000).
		AppHost.advance(3000);
		waitText(service, "Radio 121 - Live: Second song");
		// One broadcast is for "First song" and one for the second title; a repeat poll of an
		// unchanged title would show up here as a third.
		assertEquals(2, PlaybackTest.sent("NOW_PLAYING_TEXT_CHANGED").size());
	}

	@Test
	public void streamWithoutIcyAnswerIsAnError()
	{
		// The type is "stream", but this URL is an ordinary episode. It is expected to fail after
		// Preparing and never reach Playing.
		final AudioService service = playStream(PlaybackTest.EPISODE2);
		AppHost.waitFor("ERROR", new Callable<Boolean>() {
			public Boolean call()
			{
				return PlaybackTest.sent("ERROR").size() == 1;
			}
		});
		assertEquals(PlayerState.Stopped, service.getPlayerState());
		assertEquals("Preparing Stopped", PlaybackTest.states());
	}
}
