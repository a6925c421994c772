/*
 * Drives the list screen and AudioService together under Robolectric. Tests launch Podcast121 and
 * wait for its rows and its loaded cache, then choose context items by group and row. After each
 * action they settle the main looper and check what the app sends: STATE_CHANGED, TRACK_CHANGED,
 * POSITION_CHANGED and ERROR broadcasts, plus the screen text. Broadcast actions and extras are
 * all prefixed with P, and AppHost.advance moves playback time so that ticks and track ends happen
 * on demand.
 */
package com.mivorio.dev94794.app96303;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Playback from the list screen: play, pause, stop, seek, next/previous, errors. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * Prefix of every broadcast action and extra key checked here.
	 */
	static final String P = "com.mivorio.dev94794.app96303.";
	static final String EPISODE2 = "http://localhost:8121/podcast121/episode2.mp3";

	/**
	 * Launches the list and waits for the expanded playlist's rows (it is handed to the service)
	 * and the loaded Podcast121_cache.dat (it replaces the cache's map), so neither overwrites
	 * what the test sets next.
	 */
	static Podcast121 launch()
	{
		return ready(AppHost.launch().get());
	}

	/** Waits for the launched list's rows and its loaded cache file. */
	static Podcast121 ready(final Podcast121 list)
	{
		// The rows must exist first, since the expanded playlist is handed to the service and
		// would overwrite anything set earlier.
		rows(list);
		AppHost.waitFor("the cache loaded", new Callable<Boolean>() {
			public Boolean call()
			{
				// Polls until the cache service exists and has loaded Podcast121_cache.dat, after
				// which putInt values are no longer replaced.
				return list.audioCacheService != null && "Podcast121_cache.dat".equals(list.audioCacheService.loadedFileName);
			}
		});
		return list;
	}

	/** Long-press row index and choose the context item of this group. */
	static void context(Podcast121 list, int group, int index)
	{
		// The item's id is the row index and its group selects the action, so one helper covers
		// play, stream, download and rewind.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		list.onContextItemSelected(item);
		AppHost.settle();
	}

	static void rows(final Podcast121 list)
	{
		AppHost.waitFor("the episode rows", new Callable<Boolean>() {
			public Boolean call()
			{
				// The screen is ready once the adapter holds the three episodes.
				return list.getListAdapter() != null && list.getListAdapter().getCount() == 3;
			}
		});
	}

	static List<Intent> sent(String broadcast)
	{
		List<Intent> found = new ArrayList<Intent>();
		// These are all broadcasts the app has sent since it was prepared, so counts include
		// earlier actions in the same test.
		for (Intent intent : shadowOf(AppHost.app()).getBroadcastIntents())
			if (intent.getAction().equals(P + "broadcast." + broadcast))
				found.add(intent);
		return found;
	}

	static String states()
	{
		StringBuilder text = new StringBuilder();
		for (Intent intent : sent("STATE_CHANGED"))
			text.append(intent.getStringExtra(P + "extra.STATE")).append(' ');
		// States joined by spaces, in sending order.
		return text.toString().trim();
	}

	static void waitPlaying(final AudioService service)
	{
		AppHost.waitFor("Playing", new Callable<Boolean>() {
			public Boolean call()
			{
				// AppHost.running may give null before the service starts, so null counts as not
				// yet playing.
				return service != null && service.isPlaying();
			}
		});
	}

	/** Chooses a play or stream context item on row index and waits until the service plays. */
	static AudioService play(Podcast121 list, int group, int index)
	{
		context(list, group, index);
		AudioService service = AppHost.running(AudioService.class);
		waitPlaying(service);
		return service;
	}

	static void click(Podcast121 list, int id)
	{
		list.findViewById(id).performClick();
		AppHost.settle();
	}

	@Test
	public void playsBundledAssetFromList()
	{
		Podcast121 list = launch();
		AudioService service = play(list, 15, 0);
		// Exactly two state changes, so the row went from Preparing to Playing without any other
		// state.
		assertEquals("Preparing Playing", states());
		Intent playing = sent("STATE_CHANGED").get(1);
		assertEquals(2, playing.getIntExtra(P + "extra.PLAYER_TYPE", 0));
		assertEquals("episode1.mp3", ((AudioItem) playing.getParcelableExtra(P + "extra.CURRENT_ITEM")).getUri());
		assertTrue(AppHost.screenText(list), AppHost.screenText(list).contains("Welcome | 0:04 - A short hello that ships with the app. | June 2, 2014 | Playing"));
	}

	@Test
	public void streamsRemoteEpisodeFromSavedPosition()
	{
		Podcast121 list = launch();
		// A saved position of 12000 ms is set before playback, so the stream must resume there.
		list.audioCacheService.putInt(EPISODE2, 12000);
		AudioService service = play(list, 14, 1);
		assertTrue(service.isStreaming());
		// The position is at least the saved 12000, never reset to zero.
		assertTrue(String.valueOf(service.getPosition()), service.getPosition() >= 12000);
		assertTrue(AppHost.screenText(list), AppHost.screenText(list).contains("Streaming"));
	}

	@Test
	public void playsDownloadedFileFromCache()
	{
		Podcast121 list = launch();
		final AudioCacheService cache = list.audioCacheService;
		// Group 12 on row 1 starts a download; playback waits until the file exists in the cache.
		context(list, 12, 1);
		AppHost.waitFor("download", new Callable<Boolean>() {
			public Boolean call()
			{
				return cache.hasFile(EPISODE2);
			}
		});
		AudioService service = play(list, 15, 1);
		assertTrue(service.isLocalFile());
		// The player's source is the cached file, not the remote URL.
		assertEquals("file://" + cache.getPath(EPISODE2), service.playback.dataSource);
		assertTrue(AppHost.screenText(list), AppHost.screenText(list).contains("On the road | 0:06 - Notes from a trip, streamed or downloaded. | June 9, 2014 | Playing"));
	}

	@Test
	public void pauseStopRewindAndTick()
	{
		Podcast121 list = launch();
		AudioService service = play(list, 15, 0);
		// Three seconds of playback produce at least one position tick naming the file.
		AppHost.advance(3000);
		Intent tick = sent("POSITION_CHANGED").get(0);
		assertEquals("episode1.mp3", tick.getStringExtra(P + "extra.FILE"));
		assertTrue(tick.getIntExtra(P + "extra.SEEK_POSITION", -1) > 0);
		click(list, R.id.pause);
		assertTrue(service.isPaused());
		int paused = service.getPosition();
		// Pausing saves the current position under the item's URI.
		assertEquals(paused, list.audioCacheService.getInt("episode1.mp3"));
		// Group 18 rewinds the same row to 0.
		context(list, 18, 0);
		assertEquals(0, service.getPosition());
		click(list, R.id.stop);
		assertEquals("Preparing Playing Paused Stopped", states());
	}

	@Test
	public void nextAndPreviousButtons()
	{
		Podcast121 list = launch();
		AudioService service = play(list, 15, 0);
		click(list, R.id.next);
		waitPlaying(service);
		assertEquals(1, service.getCurrentIndex());
		click(list, R.id.prev);
		waitPlaying(service);
		assertEquals(0, service.getCurrentIndex());
		List<Intent> changes = sent("TRACK_CHANGED");
		// Three track changes: the first play, next to index 1, then prev back to 0.
		assertEquals(3, changes.size());
		assertEquals(1, changes.get(1).getIntExtra(P + "extra.TRACK_INDEX", -1));
		assertEquals(0, changes.get(2).getIntExtra(P + "extra.TRACK_INDEX", -1));
	}

	@Test
	public void trackEndAdvancesByRepeatMode()
	{
		Podcast121 list = launch();
		AudioService service = play(list, 15, 2);
		// ONE_TRACK replays index 2 when it ends.
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		AppHost.advance(AppHost.DURATION + 1000);
		waitPlaying(service);
		assertEquals(2, service.getCurrentIndex());
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps from the last index, 2, back to 0.
		AppHost.advance(AppHost.DURATION + 1000);
		waitPlaying(service);
		assertEquals(0, service.getCurrentIndex());
		// Index 2 is played again so that OFF has a last track to run off, after which playback
		// stops.
		context(list, 15, 2);
		service.setRepeatMode(RepeatMode.OFF);
		AppHost.advance(AppHost.DURATION + 1000);
		assertEquals(PlayerState.Stopped, service.getPlayerState());
	}

	@Test
	public void nowPlayingTextAndNotification()
	{
		Podcast121 list = launch();
		context(list, 15, 0);
		AudioService service = AppHost.running(AudioService.class);
		// The asset's tags are read in the background (MetadataLoadTask), then the text is sent again.
		AppHost.waitFor("the asset's tags", new Callable<Boolean>() {
			public Boolean call()
			{
				// Polled because the tags are loaded in the background; exactly one resend is
				// expected.
				return sent("NOW_PLAYING_TEXT_CHANGED").size() == 1;
			}
		});
		String text = service.getNowPlayingText();
		assertTrue(text, text.startsWith("Episode 1: Welcome"));
		android.app.Notification shown = shadowOf((android.app.NotificationManager) service.getSystemService(
				android.content.Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals(text, shadowOf(shown).getContentText().toString());
		click(list, R.id.stop);
		assertEquals("No track", service.getNowPlayingText());
		// Stopping clears the text and takes the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	static String line(Podcast121 list)
	{
		return AppHost.texts(list.findViewById(R.id.track_title));
	}

	/** Launches the list with episode 2's source failing to open. */
	static Podcast121 launchWithEpisode2Gone()
	{
		AppHost.prepare();
		// Any open of EPISODE2's data source now fails with this IOException.
		org.robolectric.shadows.ShadowMediaPlayer.addException(
				org.robolectric.shadows.util.DataSource.toDataSource(EPISODE2), new java.io.IOException("gone"));
		return launch();
	}

	@Test
	public void playRightAfterStartPlaysTheFirstEpisode()
	{
		Podcast121 list = launch();
		// Play pressed straight after launch starts the first episode without a row being chosen.
		click(list, R.id.play);
		AudioService service = AppHost.running(AudioService.class);
		waitPlaying(service);
		assertEquals(0, service.getCurrentIndex());
		AppHost.advance(500);
		assertTrue(line(list), line(list).startsWith("Episode 1: Welcome"));
		assertEquals(service.getNowPlayingText(), line(list));
	}

	@Test
	public void theLineFollowsWhatPlaysAndAnErrorGivesWayToTheNextTrack()
	{
		Podcast121 list = launchWithEpisode2Gone();
		AudioService service = play(list, 14, 2);
		AppHost.advance(500);
		assertEquals("Episode 3: Listener questions - Podcast 121", line(list));
		context(list, 14, 1);
		AppHost.advance(500);
		// When episode 2 fails to open, the line shows the error string in place of a title.
		assertEquals(list.getString(R.string.error_accessing_audio_file), line(list));
		// Next moves past the failed track to episode 3, and the line follows it.
		click(list, R.id.next);
		waitPlaying(service);
		AppHost.advance(500);
		assertEquals("Episode 3: Listener questions - Podcast 121", line(list));
	}

	@Test
	public void rowsLeftBehindShowWhereTheyStopped()
	{
		Podcast121 list = launch();
		AudioService service = play(list, 14, 1);
		AppHost.advance(3000);
		click(list, R.id.pause);
		String[] rows = AppHost.screenText(list).split("\n");
		// Episode 2 lasts 0:06, so pausing after 3000 ms reads 0:03, which is 50%.
		assertTrue(rows[2], rows[2].endsWith(" | Paused at 0:03 (50%)"));
		click(list, R.id.play);
		waitPlaying(service);
		click(list, R.id.next);
		waitPlaying(service);
		rows = AppHost.screenText(list).split("\n");
		assertTrue(rows[2], rows[2].endsWith(" | Paused at 0:03 (50%)"));
		// After next, the paused row keeps its note while the following row shows Streaming.
		assertTrue(rows[3], rows[3].endsWith(" | Streaming"));
		click(list, R.id.stop);
		String text = AppHost.screenText(list);
		// After stop, no row shows Streaming or Playing.
		assertFalse(text, text.contains("Streaming") || text.contains("Playing"));
	}

	@Test
	public void unplayableSourceSendsError()
	{
		Podcast121 list = launchWithEpisode2Gone();
		context(list, 14, 1);
		List<Intent> errors = sent("ERROR");
		// A failed open sends exactly one ERROR broadcast, and its message is the text shown on
		// the line.
		assertEquals(1, errors.size());
		String message = errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE");
		assertEquals(list.getString(R.string.error_accessing_audio_file), message);
		assertEquals(message, AppHost.texts(list.findViewById(R.id.track_title)));
	}
}
