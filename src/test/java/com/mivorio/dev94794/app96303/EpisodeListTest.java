/*
 * Robolectric tests for the episode list screen, Podcast121, driven through its activity lifecycle
 * and through the broadcasts its playlist manager sends. The broadcasts helper counts recorded
 * manager broadcasts by event name, and open and close use it to take a count before a launch or
 * teardown and then wait until a new PLAYLIST_SAVED appears. This makes each test wait for the
 * manager's background save rather than assume it is done. The tests check how a saved list file
 * is reused, rejected when stale or broken, refreshed, tapped, shared and restored after
 * recreation. Every count is cumulative within one test, so the expected totals include all
 * earlier launches in that test.
 */
package com.mivorio.dev94794.app96303;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The episode list screen (Podcast121): its jobs from the launch on the shipped data. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest
{
	private static final String MANAGER = "com.mivorio.dev94794.app96303.Podcast121.PlaylistManager";
	private static final String ROWS = "Podcast 121\n"
		+ "Episode 1: Welcome | 0:04 - A short hello that ships with the app. | June 2, 2014\n"
		+ "Episode 2: On the road | 0:06 - Notes from a trip, streamed or downloaded. | June 9, 2014\n"
		+ "Episode 3: Listener questions | 0:08 - Answers to the questions you sent in. | June 16, 2014\n";

	private static int broadcasts(String event)
	{
		int count = 0;
		// Walks a copy of the recorded broadcasts rather than the live list, since the manager
		// answers from its own thread and may add to it meanwhile.
		for (Intent intent : new java.util.ArrayList<Intent>(shadowOf(AppHost.app()).getBroadcastIntents()))
			count += (MANAGER + ".broadcast." + event).equals(intent.getAction()) ? 1 : 0;
		return count;
	}

	/** Launches the list and waits until the playlist manager has saved the list it shows. */
	private static ActivityController<Podcast121> open()
	{
		// The baseline is taken before launching, so a save left over from an earlier open in the
		// same test cannot end the wait early.
		final int saves = broadcasts("PLAYLIST_SAVED");
		ActivityController<Podcast121> controller = AppHost.launch();
		AppHost.waitFor("the list saved", new Callable<Boolean>() {
			public Boolean call()
			{
				return broadcasts("PLAYLIST_SAVED") > saves;
			}
		});
		AppHost.settle();
		return controller;
	}

	/** Leaves the list (its onStop saves it) and waits for the save. */
	private static Podcast121 close(ActivityController<Podcast121> controller)
	{
		final int saves = broadcasts("PLAYLIST_SAVED");
		// The save is started by the teardown, so the baseline must be read before pause, stop and
		// destroy run.
		controller.pause().stop().destroy();
		AppHost.waitFor("the list saved", new Callable<Boolean>() {
			public Boolean call()
			{
				return broadcasts("PLAYLIST_SAVED") > saves;
			}
		});
		return controller.get();
	}

	private static File saved()
	{
		return new File(AppHost.app().getFilesDir(), "Podcast121_playlist.json");
	}

	static Intent startedService(String action)
	{
		Intent intent;
		// Each getNextStartedService call consumes one entry, so non-matching intents before the
		// match are dropped and a later call resumes after it; an exhausted queue fails the test.
		while ((intent = shadowOf(AppHost.app()).getNextStartedService()) != null)
			if (action.equals(intent.getAction()))
				return intent;
		throw new AssertionError("not started: " + action);
	}

	private static Intent startedEpisode()
	{
		Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
		// getNextStartedActivity also consumes the entry, so each tap needs its own call.
		assertEquals(Podcast121_Episode.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void openExpandsTheShippedListSavesItAndTheNextStartLoadsIt()
	{
		ActivityController<Podcast121> first = open();
		assertEquals(ROWS, AppHost.screenText(first.get()));
		// The first launch has no saved file, so the list is built by expanding the shipped data
		// exactly once.
		assertEquals(1, broadcasts("PLAYLIST_EXPANDED"));
		assertTrue(saved().isFile());
		PlaybackTest.context(first.get(), 4, 2);
		assertEquals("Listening to Episode 3: Listener questions (Podcast 121, Podcast 121, Jun 16, 2014) http://localhost:8121/podcast121/episode3.mp3",
			shadowOf(AppHost.app()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		close(first);

		assertEquals(ROWS, AppHost.screenText(open().get()));
		// The second launch reads the file the first one saved: one load, and the expansion count
		// stays at 1.
		assertEquals(1, broadcasts("PLAYLIST_LOADED"));
		assertEquals(1, broadcasts("PLAYLIST_EXPANDED"));
	}

	@Test
	public void staleOrBrokenSavedListIsExpandedAgain() throws Exception
	{
		close(open());
		String json = new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8);
		// 25 hours in milliseconds is 25 * 3600 * 1000 = 90,000,000, which makes the saved list
		// more than a day old.
		long dayAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
		// The pattern allows any spaces after the colon, so it matches however the store formats
		// the timestamp field.
		Files.write(saved().toPath(), json.replaceFirst("\"timestamp\": *[0-9]+", "\"timestamp\": " + dayAgo).getBytes(StandardCharsets.UTF_8));
		assertEquals(ROWS, AppHost.screenText(close(open())));
		Files.write(saved().toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
		assertEquals(ROWS, AppHost.screenText(open().get()));
		// Three expansions: the first open, the open after the stale timestamp, and the open after
		// the unreadable file; neither saved file was ever accepted as a load.
		assertEquals(3, broadcasts("PLAYLIST_EXPANDED"));
		assertEquals(0, broadcasts("PLAYLIST_LOADED"));
	}

	/** The bundled playlist (its folder, durations and dates), saved by an earlier start and loaded. */
	@Test
	public void bundledListLoadedShowsDurationAndDateAndSharesTheDate() throws Exception
	{
		AppHost.prepare();
		// Builds the playlist from the bundled asset path; its folder is the first segment of that
		// path.
		Playlist bundled = new PlaylistBuilder(AppHost.app()).setPath("Podcast121/podcast_playlist_96303_94794_121").build();
		assertEquals("Podcast121", bundled.getFolder());
		DataOutputStream out = new DataOutputStream(new FileOutputStream(saved()));
		new PlaylistStore(bundled).write(out);
		out.close();
		String json = new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8);
		// Replaces the second episode's date in the saved JSON with text that is not a date, so
		// the row must show it as given.
		Files.write(saved().toPath(), json.replace("Mon, 09 Jun 2014 10:00:00 +0000", "someday").getBytes(StandardCharsets.UTF_8));

		Podcast121 screen = open().get();
		String rows = AppHost.screenText(screen);
		assertTrue(rows, rows.contains("Episode 1: Welcome | 0:04 - A short hello that ships with the app. | June 2, 2014\n"));
		assertTrue(rows, rows.contains("0:06 - Notes from a trip, streamed or downloaded. | someday\n"));
		assertEquals("Podcast121", screen.playlist.getFolder());

		PlaybackTest.context(screen, 4, 0);
		// An episode from the bundled asset shares its bare file name, unlike the expanded list in
		// the first test, which shares a full URI.
		assertEquals("Listening to Episode 1: Welcome (Podcast 121, Podcast 121, Jun 2, 2014) episode1.mp3",
			shadowOf(AppHost.app()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		PlaybackTest.context(screen, 4, 1);
		Intent share = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Episode 2: On the road (Podcast 121, Podcast 121, someday) http://localhost:8121/podcast121/episode2.mp3",
			share.getStringExtra(Intent.EXTRA_TEXT));
		// Row 7 is past the three rows, so the screen reports that it could not get the item
		// instead of sharing.
		PlaybackTest.context(screen, 4, 7);
		assertEquals("Could not get the selected item.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsWithSaveAndSpinsUntilExpandedOrError()
	{
		Podcast121 screen = open().get();
		android.view.Menu menu = AppHost.optionsMenu(screen);
		android.view.MenuItem refresh = menu.findItem(R.id.refresh);
		// Clears the services started during launch, so startedService finds the EXPAND started by
		// this refresh.
		shadowOf(AppHost.app()).clearStartedServices();
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
		assertTrue(startedService(MANAGER + ".action.EXPAND").getBooleanExtra("com.mivorio.dev94794.app96303.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		// A non-null action view on the refresh item is the spinner shown while expanding.
		assertNotNull(refresh.getActionView());
		final android.view.MenuItem spinning = refresh;
		AppHost.waitFor("the spinner gone", new Callable<Boolean>() {
			public Boolean call()
			{
				return spinning.getActionView() == null;
			}
		});
		// Two expansions: one from the launch and one from this refresh.
		assertEquals(2, broadcasts("PLAYLIST_EXPANDED"));
		assertEquals(ROWS, AppHost.screenText(screen));

		// The expanded list rebuilt the menu (invalidateOptionsMenu).
		refresh = AppHost.optionsMenu(screen).findItem(R.id.refresh);
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
		assertNotNull(refresh.getActionView());
		// A manager ERROR broadcast must also remove the spinner; the main looper is idled so the
		// receiver runs before the check.
		screen.sendBroadcast(new Intent(MANAGER + ".broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.mivorio.dev94794.app96303.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(refresh.getActionView());
	}

	@Test
	public void tapOnRowOpensTheEpisodeAtThatIndexWithThePlaylist()
	{
		Podcast121 screen = open().get();
		// Clicks with a null view, so the screen's handler must work from the position alone.
		screen.getListView().performItemClick(null, 1, 1);
		Intent intent = startedEpisode();
		assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
		Playlist sent = intent.getParcelableExtra("PLAYLIST");
		// The playlist sent in the intent must equal the one the screen holds, down to the tapped
		// item.
		assertEquals(screen.playlist, sent);
		assertEquals("Episode 2: On the road", sent.getItem(1).getTitle());
	}

	@Test
	public void repeatModeReachesServiceAndPlaylistAndTheBoxCyclesFromTheModeInForce()
	{
		Podcast121 screen = open().get();
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, AppHost.running(AudioService.class).getPlaylist().getRepeatMode());
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
		// The mode is also kept as its enum name in shared preferences filed under the
		// SoundBoardActivity name.
		assertEquals("ALL_TRACKS", AppHost.app().getSharedPreferences("com.mivorio.dev94794.app96303.SoundBoardActivity", 0).getString("REPEAT_MODE", null));

		// A Refresh loads the list with repeat off; the box goes on from there.
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, AppHost.optionsMenu(screen).findItem(R.id.refresh));
		AppHost.waitFor("the list expanded again", new Callable<Boolean>() {
			public Boolean call()
			{
				// The count is 2 because the launch already expanded once.
				return broadcasts("PLAYLIST_EXPANDED") == 2;
			}
		});
		AppHost.settle();
		View box = screen.findViewById(R.id.indicator_repeat_box);
		String[] toasts = { "Repeating current song.", "Repeating all songs.", "Repeat is off." };
		RepeatMode[] modes = { RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF };
		// The refresh reset the mode to OFF, so the box goes ONE_TRACK, ALL_TRACKS, OFF from
		// there, not from the ALL_TRACKS chosen above.
		for (int i = 0; i < 3; i++)
		{
			box.performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], AppHost.running(AudioService.class).getPlaylist().getRepeatMode());
		}
	}

	@Test
	public void goToCurrentTrackOpensThePlayedEpisodeOrSaysThereIsNone()
	{
		Podcast121 screen = open().get();
		assertFalse(AppHost.optionsMenu(screen).findItem(R.id.goto_current_track).isVisible());
		// clickMenuItem runs the handler even though the item is hidden, which shows the toast and
		// starts no activity.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track available.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

		PlaybackTest.context(screen, 15, 2);
		AppHost.settle();
		// The menu is built again after playback starts, so the item's visibility reflects the
		// current track.
		android.view.MenuItem item = AppHost.optionsMenu(screen).findItem(R.id.goto_current_track);
		assertTrue(item.isVisible());
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		assertEquals(2, startedEpisode().getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void withNoPlaylistYetButtonsAndShareSayThereIsNone()
	{
		AppHost.prepare();
		// With the manager status forced to LOADING before launch, the screen starts without a
		// playlist, so this test launches directly instead of waiting for a save.
		AppHost.app().getSharedPreferences(MANAGER, 0).edit().putString("STATUS", "LOADING").commit();
		Podcast121 screen = AppHost.launch().get();
		screen.findViewById(R.id.next).performClick();
		assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
		PlaybackTest.context(screen, 4, 0);
		assertEquals("No playlist is attached to the player.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void listPositionAndTrackTitleSurvivePauseStopAndRecreation()
	{
		ActivityController<Podcast121> controller = open();
		controller.get().getListView().setSelection(2);
		// An ERROR broadcast from the app puts its message into the track title, which the
		// recreated screen must keep.
		controller.get().sendBroadcast(new Intent("com.mivorio.dev94794.app96303.broadcast.ERROR")
			.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev94794.app96303.extra.ERROR_MESSAGE", "Cannot play"));
		AppHost.settle();
		final String position = position(controller.get());
		// Although row 2 was selected, the list shows row 1 first; the test records whatever top
		// offset it has and expects the same after recreation.
		assertTrue(position, position.startsWith("1 "));

		controller.pause().stop();
		SharedPreferences prefs = controller.get().getPreferences(0);
		// The defaults differ from any real value pair, so a missing listIndex or listTop key
		// makes the strings differ.
		assertEquals(position, prefs.getInt("listIndex", -1) + " " + prefs.getInt("listTop", 1));
		// Recreated from the foreground: the new screen stays resumed until its playlist arrives.
		// (Recreated while stopped, it would be paused and stopped again at once, saving an empty
		// list, whenever the playlist manager's thread answered later than that.)
		controller.restart().resume();
		// Recreation happens from the resumed state, as the comment above explains.
		controller.recreate();
		final Podcast121 screen = controller.get();
		// The loaded list restores the position; its layout pass may come a little later.
		AppHost.waitFor("the list back at " + position, new Callable<Boolean>() {
			public Boolean call()
			{
				// getChildAt(0) needs a laid-out row, so the child count is checked first.
				return screen.getListView().getChildCount() > 0 && position.equals(position(screen));
			}
		});
		AppHost.settle();
		assertEquals(position, position(screen));
		// The recreated screen got its list by loading the saved file, once.
		assertEquals(1, broadcasts("PLAYLIST_LOADED"));
		assertEquals("Cannot play", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(ROWS, AppHost.screenText(screen));
	}

	/** The first visible row and its top, as the list shows them. */
	private static String position(Podcast121 screen)
	{
		ListView list = screen.getListView();
		// Fails with a null pointer if the list has no children yet, so callers wait for a
		// laid-out list first.
		return list.getFirstVisiblePosition() + " " + list.getChildAt(0).getTop();
	}
}
