/*
 * Robolectric tests for the single episode screen, Podcast121_Episode, reached as a user reaches
 * it: launching the list, tapping a row, then taking the started activity. The static list field
 * is shared state: open or a test sets it, and tap reads it, so it must be set before any tap.
 * Later taps are delivered to the same screen with newIntent, which lets the tests check that a
 * newly shown episode keeps its own buttons, status and saved position while another one plays or
 * is paused. Menus are built fresh on each use, so item visibility reflects the current playback
 * and cache state. Download events are faked by broadcasting the downloader's intents directly.
 */
package com.mivorio.dev94794.app96303;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The episode screen, opened as a user does: launch, tap a row. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest
{
	/**
	 * The second episode's URI, which is also its key for saved positions and cache state in
	 * AudioCacheService.
	 */
	static final String EP2 = "http://localhost:8121/podcast121/episode2.mp3";

	/**
	 * Static, so it keeps its value across calls in a test; tap uses whatever list was last
	 * stored.
	 */
	static ListView list;

	static ActivityController<Podcast121_Episode> open(int row)
	{
		list = PlaybackTest.launch().getListView();
		tap(row);
		return AppHost.nextActivity(Podcast121_Episode.class);
	}

	static void tap(int row)
	{
		// Builds a real row view from the adapter, so the click carries a view, and passes the row
		// as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	static String text(Podcast121_Episode screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static boolean shown(Podcast121_Episode screen, int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static MenuBuilder menu(Podcast121_Episode screen)
	{
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu runs after creation, so visibility matches the screen's current
		// state.
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	static void choose(Podcast121_Episode screen, int id)
	{
		MenuBuilder menu = menu(screen);
		// onOptionsItemSelected would run even for a hidden item, so this checks that the user
		// could actually choose it.
		assertTrue("menu item shown", menu.findItem(id).isVisible());
		screen.onOptionsItemSelected(menu.findItem(id));
		AppHost.settle();
	}

	@Test
	public void showsTheEpisodeWithItsSavedPositionAndState()
	{
		list = PlaybackTest.launch().getListView();
		// The position and CANCELLED state are stored before the tap, so the screen reads them
		// when it opens; 3000 ms shows as "0:03".
		AppHost.running(AudioCacheService.class).putIntWithState(EP2, 3000, CacheItemSource.CANCELLED);
		tap(1);
		Podcast121_Episode screen = AppHost.nextActivity(Podcast121_Episode.class).get();
		assertEquals("Episode 2: On the road", text(screen, R.id.title_text));
		// Row index 1 is shown as the second of three tracks.
		assertEquals("2 of 3", text(screen, R.id.track_text));
		assertEquals("Notes from a trip, streamed or downloaded.", text(screen, R.id.description_text));
		assertEquals("June 9, 2014", text(screen, R.id.date_text));
		assertEquals("Cancelled", text(screen, R.id.status_text));
		assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:03", text(screen, R.id.time_current));
		assertEquals("0:06", text(screen, R.id.time_total));
		assertTrue(shown(screen, R.id.play));
		assertFalse(shown(screen, R.id.pause));
		screen.findViewById(R.id.play).performClick();
		AudioService service = AppHost.running(AudioService.class);
		PlaybackTest.waitPlaying(service);
		// Playback resumes from the saved 3000 ms rather than from the start.
		assertTrue(String.valueOf(service.getPosition()), service.getPosition() >= 3000);
		ActionBar bar = screen.getSupportActionBar();
		assertEquals("Podcast 121", bar.getTitle());
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
	}

	@Test
	public void showsTheDateRelativeOrAsGivenAndTheDuration()
	{
		PlaybackTest.launch();
		PlaylistBuilder builder = new PlaylistBuilder("Podcast121/podcast_playlist_96303_94794_121", "Podcast 121");
		// A date two hours old in this pattern is shown relative to now.
		builder.tracks.add(item("episode1.mp3", new java.text.SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", java.util.Locale.US)
				.format(new java.util.Date(System.currentTimeMillis() - 2 * 3600000L))));
		// A date that does not parse is shown as written.
		builder.tracks.add(item(EP2, "Summer 2014"));
		AppHost.running(AudioCacheService.class).putInt(EP2, 5000);
		Intent intent = new Intent(AppHost.app(), Podcast121_Episode.class).putExtra("PLAYLIST", builder.build());
		// Both screens are built from the same intent; the second putExtra replaces TRACK_INDEX
		// with 1.
		Podcast121_Episode screen = org.robolectric.Robolectric.buildActivity(Podcast121_Episode.class, intent.putExtra("TRACK_INDEX", 0)).setup().get();
		AppHost.settle();
		assertEquals("2 hr. ago", text(screen, R.id.date_text));
		// The built item's duration of 6 seconds gives "0:06".
		assertEquals("0:06", text(screen, R.id.time_total));
		screen = org.robolectric.Robolectric.buildActivity(Podcast121_Episode.class, intent.putExtra("TRACK_INDEX", 1)).setup().get();
		AppHost.settle();
		assertEquals("Summer 2014", text(screen, R.id.date_text));
		assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:05", text(screen, R.id.time_current));
	}

	@Test
	public void anotherEpisodeOpensAtItsSavedPositionWhileOneIsPaused()
	{
		// Episode 2, as long as its 6 s here, is paused on its screen; episode 3 (8 s) is saved at 7 s.
		ActivityController<Podcast121_Episode> controller = open(1);
		// Every media source now reports a 6000 ms duration and no preparation delay.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(6000, 0));
		Podcast121_Episode screen = controller.get();
		screen.findViewById(R.id.play).performClick();
		PlaybackTest.waitPlaying(AppHost.running(AudioService.class));
		screen.findViewById(R.id.pause).performClick();
		AppHost.settle();
		AppHost.running(AudioCacheService.class).putInt("http://localhost:8121/podcast121/episode3.mp3", 7000);
		tap(2);
		// Delivers the tap's intent to the screen already open instead of starting a second one.
		controller.newIntent(shadowOf(AppHost.app()).getNextStartedActivity());
		AppHost.settle();
		assertEquals(7000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void anotherEpisodeShownWhileOnePlaysKeepsItsOwnButtonsStatusAndPosition()
	{
		ActivityController<Podcast121_Episode> controller = open(1);
		Podcast121_Episode screen = controller.get();
		AudioCacheService cache = AppHost.running(AudioCacheService.class);
		AudioService service = AppHost.running(AudioService.class);
		screen.findViewById(R.id.play).performClick();
		PlaybackTest.waitPlaying(service);
		// Episode 2 plays on for 2000 ms while episode 3 gets its own saved position of 4000 ms.
		AppHost.advance(2000);
		cache.putInt(DownloadCacheTest.EPISODE3, 4000);
		tap(2);
		controller.newIntent(shadowOf(AppHost.app()).getNextStartedActivity());
		AppHost.settle();
		assertTrue(shown(screen, R.id.play));
		assertFalse(shown(screen, R.id.pause));
		// Episode 3 neither plays nor has a cache state, so its status stays empty even though
		// episode 2 is streaming.
		assertEquals("", text(screen, R.id.status_text));
		choose(screen, R.id.download);
		AppHost.waitFor("downloaded", new Callable<Boolean>() { public Boolean call() { return cache.hasFile(DownloadCacheTest.EPISODE3); } });
		AppHost.settle();
		assertEquals("Downloaded", text(screen, R.id.status_text));
		// Downloading leaves the saved position unchanged.
		assertEquals(4000, cache.getInt(DownloadCacheTest.EPISODE3));
		// Pausing the episode that is playing must not move the seekbar of the episode on screen.
		screen.startService(new Intent(service.getPauseAction()));
		AppHost.settle();
		assertEquals(4000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		tap(0);
		controller.newIntent(shadowOf(AppHost.app()).getNextStartedActivity());
		AppHost.settle();
		// Episode 1 has no saved position, so the bar and clock start at zero.
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void theEpisodeJustStoppedOpensAtItsSavedPosition()
	{
		Podcast121 launched = PlaybackTest.launch();
		list = launched.getListView();
		AudioService service = PlaybackTest.play(launched, 14, 1);
		AppHost.advance(3000);
		PlaybackTest.click(launched, R.id.pause);
		// Pausing and then stopping keeps a position of at least the 3000 ms played.
		PlaybackTest.click(launched, R.id.stop);
		tap(1);
		Podcast121_Episode screen = AppHost.nextActivity(Podcast121_Episode.class).get();
		AppHost.settle();
		int saved = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
		assertTrue(String.valueOf(saved), saved >= 3000);
		assertEquals("0:03", text(screen, R.id.time_current));
		screen.findViewById(R.id.play).performClick();
		PlaybackTest.waitPlaying(service);
		assertTrue(String.valueOf(service.getPosition()), service.getPosition() >= 3000);
	}

	static AudioItem item(String uri, String date)
	{
		AudioItemBuilder item = new AudioItemBuilder();
		item.uri = uri;
		// An http URI gives the "uri" source type; anything else is treated as an asset.
		item.type = AudioSourceType.parse(uri.startsWith("http") ? "uri" : "asset");
		item.duration = 6;
		item.date = date;
		return item.build();
	}

	@Test
	public void playsPausesSeeksAndFollowsProgress()
	{
		final Podcast121_Episode screen = open(1).get();
		final AudioService service = AppHost.running(AudioService.class);
		screen.findViewById(R.id.play).performClick();
		PlaybackTest.waitPlaying(service);
		AppHost.settle();
		assertTrue(shown(screen, R.id.pause));
		assertFalse(shown(screen, R.id.play));
		assertEquals("Streaming", text(screen, R.id.status_text));
		AppHost.advance(2000);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Only a lower bound is checked, since progress updates may trail the 2000 ms advance.
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals(TimeFormat.formatTime(seekBar.getProgress()), text(screen, R.id.time_current));
		// Calls the listener with fromUser true, as a drag would, so the service seeks to 20000
		// ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
		AppHost.settle();
		assertTrue(service.getPosition() >= 20000 && service.getPosition() < 21000);
		assertEquals("0:20", text(screen, R.id.time_current));
		screen.findViewById(R.id.pause).performClick();
		AppHost.settle();
		assertTrue(service.isPaused());
		assertTrue(shown(screen, R.id.play));
		assertEquals("Paused", text(screen, R.id.status_text));
		AppHost.advance(500);
		// While paused, the time text is hidden after 500 ms and shown again after another 500 ms.
		assertFalse(shown(screen, R.id.time_current));
		AppHost.advance(500);
		assertTrue(shown(screen, R.id.time_current));
	}

	@Test
	public void optionsMenuDownloadsDeletesAndReportsNoCurrentTrack()
	{
		final Podcast121_Episode screen = open(1).get();
		final AudioCacheService cache = AppHost.running(AudioCacheService.class);
		// Delete is offered only once the episode is downloaded.
		assertFalse(menu(screen).findItem(R.id.delete).isVisible());
		choose(screen, R.id.download);
		AppHost.waitFor("downloaded", new Callable<Boolean>() { public Boolean call() { return cache.hasFile(EP2); } });
		AppHost.settle();
		assertEquals("Downloaded", text(screen, R.id.status_text));
		assertFalse(menu(screen).findItem(R.id.download).isVisible());
		choose(screen, R.id.delete);
		AppHost.waitFor("deleted", new Callable<Boolean>() { public Boolean call() { return !cache.hasFile(EP2); } });
		AppHost.settle();
		assertEquals("Deleted", text(screen, R.id.status_text));
		assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());
		// Marking the episode as downloading makes cancel visible, which choose requires.
		cache.putState(EP2, CacheItemSource.DOWNLOADING);
		choose(screen, R.id.cancel_download);
		Intent cancel = EpisodeListTest.startedService("com.mivorio.dev94794.app96303.FileDownloader.action.CANCEL");
		assertEquals(EP2, cancel.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI"));
		// Selected directly, without choose's visibility check, to reach the no-current-track
		// toast.
		screen.onOptionsItemSelected(menu(screen).findItem(R.id.goto_current_track));
		assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
		choose(screen, R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.onOptionsItemSelected(menu(screen).findItem(R.id.about_menu_item));
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void stopRewindAndGotoCurrentActOnThePlayingEpisode()
	{
		ActivityController<Podcast121_Episode> open = open(1);
		final Podcast121_Episode screen = open.get();
		final AudioService service = AppHost.running(AudioService.class);
		final AudioCacheService cache = AppHost.running(AudioCacheService.class);
		// Episode 1's saved position is set so the test can check that rewinding resets only the
		// playing episode.
		cache.putInt("episode1.mp3", 7000);
		screen.findViewById(R.id.play).performClick();
		PlaybackTest.waitPlaying(service);
		AppHost.advance(3000);
		choose(screen, R.id.rewind);
		assertTrue(service.getPosition() < 1000);
		assertEquals(0, cache.getInt(EP2));
		assertEquals(7000, cache.getInt("episode1.mp3"));
		assertEquals("0:00", text(screen, R.id.time_current));
		tap(2);
		open.newIntent(shadowOf(AppHost.app()).getNextStartedActivity());
		AppHost.settle();
		// The screen shows episode 3, and going to the current track brings back the playing
		// episode 2.
		choose(screen, R.id.goto_current_track);
		assertEquals("Episode 2: On the road", text(screen, R.id.title_text));
		choose(screen, R.id.stop);
		assertFalse(service.isPlaying());
		assertTrue(shown(screen, R.id.play));
	}

	@Test
	public void contextMenuOffersWhatTheStateAllows()
	{
		Podcast121_Episode screen = open(1).get();
		AudioService service = AppHost.running(AudioService.class);
		com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, screen.findViewById(R.id.play), null);
		// The item ids, joined by spaces, depend on whether the episode is idle or playing.
		assertEquals("11 12 14", ids(menu));
		screen.onContextItemSelected(new RoboMenuItem(14));
		PlaybackTest.waitPlaying(service);
		AppHost.settle();
		menu = new com.android.internal.view.menu.ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, screen.findViewById(R.id.pause), null);
		assertEquals("11 12 16 17 18", ids(menu));
		screen.onContextItemSelected(new RoboMenuItem(16));
		AppHost.settle();
		assertTrue(service.isPaused());
		AudioCacheService cache = AppHost.running(AudioCacheService.class);
		cache.putInt(EP2, 3000);
		screen.onContextItemSelected(new RoboMenuItem(18));
		// Selecting that item sets the saved 3000 ms back to 0.
		assertEquals(0, cache.getInt(EP2));
	}

	static String ids(android.view.Menu menu)
	{
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < menu.size(); i++)
			ids.append(i > 0 ? " " : "").append(menu.getItem(i).getItemId());
		return ids.toString();
	}

	static void downloader(Podcast121_Episode screen, String what, String uri, long bytes, long total, String error)
	{
		// Builds the broadcast the downloader would send; settle delivers it before the caller
		// checks the screen.
		Intent intent = new Intent("com.mivorio.dev94794.app96303.FileDownloader.broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev94794.app96303.extra.PROGRESS_BYTES", bytes);
		intent.putExtra("com.mivorio.dev94794.app96303.extra.TOTAL_BYTES", total);
		intent.putExtra("com.mivorio.dev94794.app96303.extra.ERROR_MESSAGE", error);
		screen.sendBroadcast(intent);
		AppHost.settle();
	}

	@Test
	public void downloadProgressCancelAndErrorFromTheDownloader()
	{
		Podcast121_Episode screen = open(1).get();
		android.widget.ProgressBar bar = (android.widget.ProgressBar) screen.findViewById(R.id.download_progress);
		// 512 KiB of 2048 KiB is reported as 0.5 of 2.0 MB, and the bar counts in KiB: 512 of
		// 2048.
		downloader(screen, "PROGRESS", EP2, 512 * 1024, 2048 * 1024, null);
		assertEquals("Downloading 0.5 of 2.0 MB", text(screen, R.id.status_text));
		assertTrue(shown(screen, R.id.download_progress));
		assertEquals(512, bar.getProgress());
		assertEquals(2048, bar.getMax());
		// A total of 0 means the size is unknown, so only the bytes received are shown.
		downloader(screen, "PROGRESS", EP2, 1536 * 1024, 0, null);
		assertEquals("Downloading 1.5 MB", text(screen, R.id.status_text));
		// Progress for a different URI is ignored, so the status keeps the last text for episode
		// 2.
		downloader(screen, "PROGRESS", "http://localhost:8121/podcast121/episode3.mp3", 1, 2, null);
		assertEquals("Downloading 1.5 MB", text(screen, R.id.status_text));
		downloader(screen, "CANCELLED", EP2, 0, 0, null);
		assertEquals("Cancelled", text(screen, R.id.status_text));
		assertFalse(shown(screen, R.id.download_progress));
		downloader(screen, "ERROR", EP2, 0, 0, "disk full");
		assertEquals("Error: disk full", text(screen, R.id.status_text));
		// Without a message, the status is just "Error".
		downloader(screen, "ERROR", EP2, 0, 0, null);
		assertEquals("Error", text(screen, R.id.status_text));
	}

	@Test
	public void trackChangeAndNewIntentLoadTheirEpisode()
	{
		ActivityController<Podcast121_Episode> controller = open(1);
		Podcast121_Episode screen = controller.get();
		AudioService service = AppHost.running(AudioService.class);
		screen.findViewById(R.id.play).performClick();
		PlaybackTest.waitPlaying(service);
		// Skipping moves playback to the next track, and the screen follows it to episode 3.
		screen.startService(new Intent(service.getSkipAction()));
		AppHost.settle();
		assertEquals("Episode 3: Listener questions", text(screen, R.id.title_text));
		assertEquals("3 of 3", text(screen, R.id.track_text));
		tap(0);
		controller.newIntent(shadowOf(AppHost.app()).getNextStartedActivity());
		AppHost.settle();
		assertEquals("Episode 1: Welcome", text(screen, R.id.title_text));
		assertEquals("1 of 3", text(screen, R.id.track_text));
	}

	@Test
	public void keepsTheTrackOnRecreationAndSavesAndUnbindsOnStop()
	{
		ActivityController<Podcast121_Episode> controller = open(2);
		controller.recreate();
		AppHost.settle();
		Podcast121_Episode screen = controller.get();
		assertEquals("Episode 3: Listener questions", text(screen, R.id.title_text));
		// The count is taken before stopping, so the check counts only the two connections that
		// stop unbinds.
		int unbound = shadowOf(AppHost.app()).getUnboundServiceConnections().size();
		controller.pause().stop();
		AppHost.settle();
		assertEquals(unbound + 2, shadowOf(AppHost.app()).getUnboundServiceConnections().size());
		// Stopping also writes the screen's state file into the app's files directory.
		assertTrue(new java.io.File(screen.getFilesDir(), Podcast121_Episode.FILENAME).isFile());
	}
}
