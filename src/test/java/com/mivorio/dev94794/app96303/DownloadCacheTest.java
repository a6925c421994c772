/*
 * Covers downloads and the audio cache as the user reaches them: list context-menu items,
 * episode-screen options, and FileDownloader started directly. Each test launches through AppHost
 * and waits for the playlist and the loaded cache via PlaybackTest.ready. It then triggers an
 * action and polls with waitFor until a cache state, screen text or broadcast shows up. Broadcasts
 * are read back from the application shadow's record, filtered by action and by the file extra, so
 * their order and count can be checked. The persisted cache map is written before launch or read
 * back after the episode screen stops.
 */
package com.mivorio.dev94794.app96303;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import podcasthost.PodcastHost;

/**
 * Downloads and the audio cache, from the list's context menu and the episode screen's
 * options, against the podcast host stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest
{
	static final String EPISODE2 = "http://localhost:8121/podcast121/episode2.mp3";
	static final String EPISODE3 = "http://localhost:8121/podcast121/episode3.mp3";

	/**
	 * Kept per test so a test can drive the list's lifecycle after launch.
	 */
	private ActivityController<Podcast121> screen;
	private Podcast121 list;

	/** Launches the list and waits for the expanded playlist's rows and the loaded Podcast121_cache.dat. */
	private AudioCacheService launch()
	{
		screen = AppHost.launch();
		list = PlaybackTest.ready(screen.get());
		// Each list screen holds its own bound cache service, which the test then queries.
		return list.audioCacheService;
	}

	private static void waitForState(final CacheStore cache, final String uri, final CacheItemSource state)
	{
		AppHost.waitFor(uri + " " + state, new Callable<Boolean>() {
			public Boolean call()
			{
				return cache.getState(uri) == state;
			}
		});
	}

	private static void waitForText(final TextView view, final String regex)
	{
		AppHost.waitFor("\"" + regex + "\" on the screen", new Callable<Boolean>() {
			public Boolean call()
			{
				// matches needs the whole text to match, so each regex must cover the entire
				// status line.
				return view.getText().toString().matches(regex);
			}
		});
	}

	/** The broadcasts the app sent with this action, in order. */
	private static List<Intent> sent(String action)
	{
		List<Intent> found = new ArrayList<Intent>();
		// The shadow records every broadcast since the test began and keeps them after reading, so
		// earlier ones are counted again on each call.
		for (Intent intent : shadowOf(AppHost.app()).getBroadcastIntents())
		{
			if (action.equals(intent.getAction()))
				found.add(intent);
		}
		return found;
	}

	private static List<String> statesOf(String uri)
	{
		List<String> states = new ArrayList<String>();
		for (Intent intent : sent("com.mivorio.dev94794.app96303.AudioCache.broadcast.STATUS_CHANGE"))
		{
			// Only changes whose FILE extra equals the uri count; STATUS holds the state as text.
			if (uri.equals(intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILE")))
				states.add(intent.getStringExtra("com.mivorio.dev94794.app96303.extra.STATUS"));
		}
		return states;
	}

	private Podcast121_Episode openEpisode(int row)
	{
		// Clicks the row through the list's shadow, which runs the screen's item-click handler.
		shadowOf(list.getListView()).performItemClick(row);
		final Podcast121_Episode episode = AppHost.nextActivity(Podcast121_Episode.class).get();
		AppHost.waitFor("the episode's cache", new Callable<Boolean>() {
			public Boolean call()
			{
				// The episode screen binds its cache service asynchronously, and cacheService
				// stays null until then.
				return episode.cacheService != null;
			}
		});
		return episode;
	}

	@Test
	public void downloadFromTheListLandsInTheCacheAndShowsOnTheRow()
	{
		AudioCacheService cache = launch();
		// Triggers a context-menu action on row 1 through PlaybackTest.context, after which
		// EPISODE2 must reach DOWNLOADED.
		PlaybackTest.context(list, 12, 1);
		waitForState(cache, EPISODE2, CacheItemSource.DOWNLOADED);

		// Each state is broadcast once, in this order.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statesOf(EPISODE2).toString());
		File file = new File(cache.getPath(EPISODE2));
		// The file sits in the cache folder under the URL's last path segment.
		assertEquals(new File(cache.getName(), "episode2.mp3"), file);
		// Equal lengths show that the whole body was written.
		assertEquals(new File("stubs/podcast-host/podcast121/episode2.mp3").length(), file.length());
		assertTrue(AppHost.screenText(list), AppHost.screenText(list).contains("Downloaded"));

		// Repeating the action on a cached file sends ALREADY_IN_CACHE once, with the existing
		// path, instead of downloading again.
		PlaybackTest.context(list, 12, 1);
		List<Intent> already = sent("com.mivorio.dev94794.app96303.AudioCache.broadcast.ALREADY_IN_CACHE");
		assertEquals(1, already.size());
		assertEquals(file.getPath(), already.get(0).getStringExtra("com.mivorio.dev94794.app96303.extra.TO_PATH"));
	}

	@Test
	public void downloadAndPlayStartsTheLocalFile()
	{
		launch();
		// Another context-menu action on row 1 must end with the player running from the local
		// copy of EPISODE2.
		PlaybackTest.context(list, 11, 1);
		AppHost.waitFor("playback of the downloaded file", new Callable<Boolean>() {
			public Boolean call()
			{
				AudioService player = AppHost.running(AudioService.class);
				return player != null && player.isPlaying() && player.isLocalFile();
			}
		});
		assertEquals(EPISODE2, AppHost.running(AudioService.class).getCurrentItem().getUri());
	}

	@Test
	public void cancelOnTheEpisodeScreenStopsTheTransferAndLeavesNoFile()
	{
		AudioCacheService cache = launch();
		Podcast121_Episode episode = openEpisode(2);
		TextView status = (TextView) episode.findViewById(R.id.status_text);
		// A 400 ms delay per chunk keeps the transfer running long enough to see progress and
		// cancel it. The finally resets the delay so later tests download at full speed.
		PodcastHost.setChunkDelay(400);
		try
		{
			shadowOf(episode).clickMenuItem(R.id.download);
			// The progress text shows KB with one decimal, out of the file's 31.9 KB total.
			waitForText(status, "Downloading \\d+\\.\\d of 31\\.9 KB");
			assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
			shadowOf(episode).clickMenuItem(R.id.cancel_download);
			waitForText(status, "Cancelled");
		}
		finally
		{
			PodcastHost.setChunkDelay(0);
		}
		// Cancelling leaves the state CANCELLED and no partial file, so neither the cache nor the
		// list reports it as downloaded.
		assertEquals(CacheItemSource.CANCELLED, cache.getState(EPISODE3));
		assertFalse(new File(cache.getPath(EPISODE3)).exists());
		assertFalse(cache.hasFile(EPISODE3));
		assertFalse(list.isDownloaded(EPISODE3));
	}

	@Test
	public void deleteFromTheListRemovesTheFileAndTellsTheUser()
	{
		AudioCacheService cache = launch();
		PlaybackTest.context(list, 12, 1);
		waitForState(cache, EPISODE2, CacheItemSource.DOWNLOADED);
		final File file = new File(cache.getPath(EPISODE2));

		// A second context-menu action on row 1 must end in a DELETED broadcast, a toast and the
		// file gone.
		PlaybackTest.context(list, 19, 1);
		AppHost.waitFor("DELETED", new Callable<Boolean>() {
			public Boolean call()
			{
				return !sent("com.mivorio.dev94794.app96303.AudioCache.broadcast.DELETED").isEmpty();
			}
		});
		assertFalse(file.exists());
		assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		// After deletion the state goes back to READY.
		assertEquals(CacheItemSource.READY, cache.getState(EPISODE2));
		assertFalse(AppHost.screenText(list).contains("Downloaded"));
	}

	@Test
	public void theCacheFileIsLoadedOnBindSyncedAndSavedWhenTheEpisodeScreenStops() throws Exception
	{
		// The map a previous session left: episode 3 was playing at 0:12 (marked downloaded, but
		// its file is gone), episode 2 still queued.
		AppHost.prepare();
		AudioCacheMap previous = new AudioCacheMap();
		// Episode 3 is PLAYING at 12000 ms and flagged cached, though no file exists; episode 2 is
		// QUEUED.
		previous.putIntWithState(EPISODE3, 12000, CacheItemSource.PLAYING);
		previous.putBoolean(EPISODE3, true);
		previous.putState(EPISODE2, CacheItemSource.QUEUED);
		// The app's private file that the cache service loads when bound.
		File saved = AppHost.app().getFileStreamPath("Podcast121_cache.dat");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(saved));
		previous.write(out);
		out.close();

		AudioCacheService cache = launch();
		// On load, a PLAYING entry turns STOPPED and a QUEUED one gets downloaded.
		waitForState(cache, EPISODE3, CacheItemSource.STOPPED);
		waitForState(cache, EPISODE2, CacheItemSource.DOWNLOADED);
		// The 12000 ms position survives the load and shows as 0:12, while the cached flag of the
		// missing file is cleared.
		assertEquals(12000, cache.getInt(EPISODE3));
		assertFalse(cache.isCached(EPISODE3));
		// Episode 2 has no stored position, and getInt gives -1 for that.
		assertEquals(-1, cache.getInt(EPISODE2));
		assertTrue(AppHost.screenText(list), AppHost.screenText(list).contains("Paused at 0:12"));

		// Built directly with the list's playlist and track index 2; stopping this screen must
		// make the cache save the map.
		ActivityController<Podcast121_Episode> episode = Robolectric.buildActivity(Podcast121_Episode.class,
			new Intent().putExtra("PLAYLIST", list.playlist).putExtra("TRACK_INDEX", 2)).setup();
		AppHost.settle();
		episode.pause().stop();
		AppHost.waitFor("SAVED", new Callable<Boolean>() {
			public Boolean call()
			{
				return !sent("com.mivorio.dev94794.app96303.AudioCache.broadcast.SAVED").isEmpty();
			}
		});
		AudioCacheMap reread = new AudioCacheMap();
		DataInputStream in = new DataInputStream(new FileInputStream(saved));
		// Read back in the format AudioCacheMap.write produced.
		reread.read(in);
		in.close();
		assertEquals(CacheItemSource.DOWNLOADED, reread.getState(EPISODE2));
		assertTrue(reread.isCached(EPISODE2));
		assertEquals(12000, reread.getInt(EPISODE3));
	}

	@Test
	public void aSecondBindOfTheListGetsLoadedAgain()
	{
		final AudioCacheService cache = launch();
		// Stopping the list unbinds it. The state set meanwhile must be reset when restart binds
		// and loads again.
		screen.pause().stop();
		cache.putState(EPISODE3, CacheItemSource.STREAMING);
		screen.restart().resume();
		waitForState(cache, EPISODE3, CacheItemSource.STOPPED);
	}

	@Test
	public void aDownloadIntoAFolderIsNamedAfterItsSource()
	{
		AppHost.prepare();
		File folder = AppHost.app().getCacheDir();
		// TO_PATH names a folder here, so the downloader names the file after the last segment of
		// the source URL.
		AppHost.app().startService(new Intent(AppHost.app(), FileDownloader.class)
			.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", EPISODE2)
			.putExtra("com.mivorio.dev94794.app96303.extra.TO_PATH", folder.getPath()));
		final String downloaded = "com.mivorio.dev94794.app96303.FileDownloader.broadcast.DOWNLOADED";
		AppHost.waitFor("DOWNLOADED", () -> !sent(downloaded).isEmpty());
		assertEquals(new File(folder, "episode2.mp3").getPath(),
			sent(downloaded).get(0).getStringExtra("com.mivorio.dev94794.app96303.extra.TO_PATH"));
	}

	@Test
	public void readingAFileIntoMemoryClosesIt()
	{
		String path = "stubs/podcast-host/podcast121/episode2.mp3";
		// Counts the process's open descriptors through /proc, which Linux provides. Twenty reads
		// that each leaked a descriptor would add 20, more than the 10 allowed.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++)
			assertEquals(new File(path).length(), FileUtils.openFileStream(path, 0).available());
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}

	@Test
	public void aFailingDownloadEndsInErrorWithItsMessage()
	{
		AppHost.prepare();
		// Two tracks: one the host serves as HTML, and one the host doesn't have.
		Playlist playlist = new PlaylistBuilder("failing", "Failing").setTracks(
			new String[] {"http://localhost:8121/podcast121/notaudio.html", "http://localhost:8121/podcast121/missing.mp3"},
			null, null, null).build();
		final Podcast121_Episode episode = Robolectric.buildActivity(Podcast121_Episode.class,
			new Intent().putExtra("PLAYLIST", playlist).putExtra("TRACK_INDEX", 0)).setup().get();
		AppHost.waitFor("the cache loaded", new Callable<Boolean>() {
			public Boolean call()
			{
				// A non-empty loadedFileName marks that the cache file has been loaded.
				return episode.cacheService != null && episode.cacheService.loadedFileName.length() > 0;
			}
		});
		TextView status = (TextView) episode.findViewById(R.id.status_text);

		shadowOf(episode).clickMenuItem(R.id.download);
		// The content-type check rejects text/html, and its message reaches the status line.
		waitForText(status, "Error: Unacceptable content type: text/html");
		assertEquals(CacheItemSource.ERROR, episode.cacheService.getState(playlist.getItemUri(0)));

		// onNewIntent switches to track 1 on the same screen, which keeps its bound cache.
		episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1));
		shadowOf(episode).clickMenuItem(R.id.download);
		waitForText(status, "Error: HTTP 404 Not Found");
		// The failed 404 download leaves no file behind.
		assertFalse(new File(episode.cacheService.getPath(playlist.getItemUri(1))).exists());
	}
}
