/*
 * Drives the list's track-info context action and SetRingtoneService under Robolectric. trackInfo
 * picks the menu item, and dialog2 waits on list.showingTrackInfo, then returns the text of the
 * latest dialog. icyStream starts a one-connection local server whose reply is held until a latch
 * opens, and makeStream points a playlist row at it as a stream. Since dialog2 waits on a flag
 * that nothing clears, each round must dismiss its dialog and reset the flag by hand. setRingtone
 * clears earlier broadcasts, starts the service and waits for its own result intent.
 */
package com.mivorio.dev94794.app96303;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info (context group 6 to dialog 2) and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoRingtoneTest
{
	/** Long-press row position and choose the track info item (context group 6). */
	static void trackInfo(Podcast121 list, int position)
	{
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		// The row position becomes the item id. The call must report the item as handled.
		assertTrue(list.onContextItemSelected(item));
	}

	static String dialog2(final Podcast121 list)
	{
		AppHost.waitFor("track info", new Callable<Boolean>() {
			public Boolean call()
			{
				// Once true, this flag stays true until a test clears it, so a second wait would
				// pass at once on the old dialog.
				return list.showingTrackInfo;
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return AppHost.texts(dialog.getWindow().getDecorView());
	}

	/** A live stream on a local port: ICY name header, then 4 audio bytes and a StreamTitle block. */
	static Thread server;

	static int icyStream(final CountDownLatch go) throws Exception
	{
		// Port 0 lets the system pick a free port, which is returned for the stream URI.
		final ServerSocket server = new ServerSocket(0);
		TrackInfoRingtoneTest.server = new Thread() {
			public void run()
			{
				try
				{
					// Only one connection is ever accepted; both sockets are closed after the
					// single reply.
					Socket socket = server.accept();
					// The reply waits here until the test opens the latch. This lets
					// cancellingTheFetchShowsNothing cancel while the fetch is still pending.
					go.await();
					OutputStream out = socket.getOutputStream();
					// icy-metaint 4 makes "abcd" exactly the audio that comes before the metadata
					// length byte.
					out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Radio 121\r\nicy-metaint: 4\r\n\r\nabcd").getBytes("US-ASCII"));
					// The length byte counts 16-byte blocks. 2 means 32 bytes, which holds the
					// 23-byte "StreamTitle='Live now';" padded with zeros by copyOf.
					out.write(2);
					out.write(java.util.Arrays.copyOf("StreamTitle='Live now';".getBytes("US-ASCII"), 32));
					socket.close();
					server.close();
				}
				catch (Exception e)
				{
					// A cancelled fetch has hung up.
				}
			}
		};
		TrackInfoRingtoneTest.server.start();
		return server.getLocalPort();
	}

	static void makeStream(Podcast121 list, int position, int port)
	{
		// Copies the existing row, so only the type and URI change.
		AudioItemBuilder stream = new AudioItemBuilder(list.playlist.getItem(position));
		stream.type = AudioSourceType.STREAM;
		stream.uri = "http://localhost:" + port + "/live";
		// Replacing the item in place keeps its position, so the same index opens it in trackInfo.
		list.playlist.items.set(position, stream.build());
	}

	@Test
	public void trackInfoOfEachKindOfEpisode() throws Exception
	{
		Podcast121 list = PlaybackTest.launch();
		// The bundled episode: its metadata read through the asset's descriptor.
		trackInfo(list, 0);
		String text = dialog2(list);
		assertTrue(text, text.contains("Episode 1: Welcome") && text.contains("Description | A short hello"));
		assertFalse(text, text.contains("Artist") || text.contains("Stream"));
		// Dismissing the dialog and clearing the flag let the next dialog2 wait for the new dialog
		// rather than return this one.
		ShadowDialog.getLatestDialog().dismiss();
		list.showingTrackInfo = false;

		// A remote file: only the sections with text show.
		String url = list.playlist.getItem(1).getUri();
		// Only the artist is registered for this URL, so the dialog should show no Album or Date
		// section.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
			MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Host");
		trackInfo(list, 1);
		text = dialog2(list);
		assertTrue(text, text.contains("Episode 2: On the road") && text.contains("Artist | Ann Host"));
		assertFalse(text, text.contains("Album") || text.contains("Date") || text.contains("Stream"));
		ShadowDialog.getLatestDialog().dismiss();
		list.showingTrackInfo = false;

		// A live stream: its ICY name and title.
		CountDownLatch go = new CountDownLatch(1);
		// The server is listening before the row points at it. The latch opens before the fetch,
		// so the reply comes at once.
		makeStream(list, 2, icyStream(go));
		go.countDown();
		trackInfo(list, 2);
		text = dialog2(list);
		// "Radio 121" comes from the icy-name header, and "Live now" comes from the metadata
		// block.
		assertTrue(text, text.contains("Stream | Radio 121\nLive now"));
	}

	@Test
	public void cancellingTheFetchShowsNothing() throws Exception
	{
		Podcast121 list = PlaybackTest.launch();
		CountDownLatch go = new CountDownLatch(1);
		// The latch stays closed, so the fetch hangs and the progress dialog stays up.
		makeStream(list, 1, icyStream(go));
		trackInfo(list, 1);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		progress.cancel();
		AppHost.settle();
		// Opening the latch only after the cancel has settled means the server answers a fetch
		// that is already abandoned.
		go.countDown();
		// The server thread must finish before the final checks, so any late result has had its
		// chance to arrive. The join waits at most 10 s.
		server.join(10000);
		// Delivers anything the late reply might have posted.
		AppHost.settle();
		assertFalse(list.showingTrackInfo);
		assertFalse(progress.isShowing());
		// No newer dialog appeared, so no track info was shown after the cancel.
		assertEquals(progress, ShadowDialog.getLatestDialog());
	}

	static Intent setRingtone(AudioItem item, String folder, int type)
	{
		// One test calls this three times. Clearing first stops an earlier RINGTONE_SET or ERROR
		// from being taken as this call's answer.
		shadowOf(AppHost.app()).clearBroadcastIntents();
		AppHost.app().startService(new Intent(AppHost.app(), SetRingtoneService.class)
			.putExtra(SetRingtoneService.AUDIO_ITEM, item).putExtra(SetRingtoneService.AUDIO_FOLDER, folder)
			.putExtra(SetRingtoneService.RINGTONE_TYPE, type));
		final Intent[] result = new Intent[1];
		// Only the service's own answer: the list's playlist manager and cache may still broadcast.
		AppHost.waitFor("ringtone result", new Callable<Boolean>() {
			public Boolean call()
			{
				// Iterates over a copy of the broadcast list. When more than one result matches,
				// the last one is kept.
				for (Intent sent : new java.util.ArrayList<Intent>(shadowOf(AppHost.app()).getBroadcastIntents()))
					if (SetRingtoneService.RINGTONE_SET.equals(sent.getAction()) || SetRingtoneService.ERROR.equals(sent.getAction()))
						result[0] = sent;
				return result[0] != null;
			}
		});
		return result[0];
	}

	@Test
	public void setRingtoneServiceMakesTheEpisodeTheDefaultSound() throws Exception
	{
		Podcast121 list = PlaybackTest.launch();
		Intent result = setRingtone(list.playlist.getItem(0), list.playlist.getFolder(), RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(SetRingtoneService.RINGTONE_SET, result.getAction());
		assertEquals("The episode is now your notification sound.", result.getStringExtra(SetRingtoneService.MESSAGE));
		// The default sound must point to a copy in the shared external audio store, not to the
		// asset.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(list, RingtoneManager.TYPE_NOTIFICATION);
		assertTrue(String.valueOf(sound), String.valueOf(sound).startsWith("content://media/external/audio/media/"));
		// The shared copy holds the episode's audio.
		InputStream copy = list.getContentResolver().openInputStream(sound);
		long length = 0;
		// Counts bytes until read reports no more. The count must equal the asset's length, so the
		// whole episode was copied.
		for (int n = copy.read(new byte[8192]); n > 0; n = copy.read(new byte[8192]))
			length += n;
		copy.close();
		assertEquals(list.getAssets().openFd("Podcast121/episode1.mp3").getLength(), length);
	}

	@Test
	public void setRingtoneServiceRefusesWhatItCannotCopy() throws Exception
	{
		Podcast121 list = PlaybackTest.launch();
		AudioItem asset = list.playlist.getItem(0);
		// Row 2 becomes a stream item; nothing is started on port 1. A stream item is expected to
		// be refused rather than copied.
		makeStream(list, 2, 1);
		assertEquals(SetRingtoneService.ERROR, setRingtone(list.playlist.getItem(2), "Podcast121", RingtoneManager.TYPE_RINGTONE).getAction());
		// A remote episode that was never downloaded: the cache has no file for it.
		assertEquals(SetRingtoneService.ERROR, setRingtone(list.playlist.getItem(1), "Podcast121", RingtoneManager.TYPE_ALARM).getAction());
		// With external storage unmounted, even the bundled asset, which succeeds in the previous
		// test, must fail. The message names the ringtone type.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Intent result = setRingtone(asset, "Podcast121", RingtoneManager.TYPE_RINGTONE);
		assertEquals(SetRingtoneService.ERROR, result.getAction());
		assertEquals("Unable to set the episode as your ringtone.", result.getStringExtra(SetRingtoneService.MESSAGE));
	}
}
