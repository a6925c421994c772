/*
 * Binds to SoundboardService through an implicit soundboard.action intent, loads a two-track
 * playlist, and sends each soundboard action as a startService intent. HostInstrumentation
 * delivers each intent on the main looper, so send settles after every call before the service is
 * checked. The service's player state, index, position and foreground notification are then
 * asserted after each action.
 */
package com.mivorio.dev94794.app96303;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SoundboardService answers its own soundboard.action.* intents through its overrides. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest
{
	/**
	 * Prefix for the soundboard actions.
	 */
	static final String A = PlaybackTest.P + "soundboard.action.";

	static void send(String action, int index)
	{
		// TRACK_INDEX is always set, even for actions that ignore it.
		AppHost.app().startService(new Intent(A + action).putExtra(PlaybackTest.P + "extra.TRACK_INDEX", index));
		AppHost.settle();
	}

	@Test
	public void soundboardActions()
	{
		AppHost.prepare();
		// A one-element array lets the anonymous connection hand the service back.
		final SoundboardService[] bound = new SoundboardService[1];
		AppHost.app().bindService(new Intent(A + "PLAY"), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				bound[0] = (SoundboardService) ((ServiceBinder) binder).getService();
			}

			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		// The connection is made during settle, so bound[0] is set only after this call.
		AppHost.settle();
		SoundboardService service = bound[0];
		// Two remote tracks with titles Two and Three, both typed "uri".
		service.setPlaylist(new PlaylistBuilder("Board/sounds", "Sounds").setTracks(
				new String[] { PlaybackTest.EPISODE2, "http://localhost:8121/podcast121/episode3.mp3" },
				new String[] { "Two", "Three" }, new String[] { "", "" }, new String[] { "uri", "uri" }).build());
		send("PLAY", 0);
		assertTrue(service.isPlaying());
		// The foreground notification shows the playing title.
		assertEquals("Two (playing)", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());
		AppHost.advance(5000);
		// PLAY on the track already playing restarts it, so the position drops below one second
		// after 5000 ms had passed.
		send("PLAY", 0);
		assertTrue(String.valueOf(service.getPosition()), service.getPosition() < 1000);
		send("SKIP", 0);
		assertEquals(1, service.getCurrentIndex());
		// REWIND from index 1 goes back to 0.
		send("REWIND", 0);
		assertEquals(0, service.getCurrentIndex());
		send("PAUSE", 0);
		assertTrue(service.isPaused());
		send("STOP", 0);
		assertEquals(PlayerState.Stopped, service.getPlayerState());
		// The URL action plays the given address, which then serves as the track title.
		AppHost.app().startService(new Intent(A + "URL").putExtra(PlaybackTest.P + "extra.URL", PlaybackTest.EPISODE2));
		AppHost.settle();
		assertEquals(PlaybackTest.EPISODE2, service.getTrackTitle());
		// A direct onStartCommand call returns 2, the value of Service.START_NOT_STICKY.
		assertEquals(2, service.onStartCommand(new Intent(A + "PAUSE"), 0, 99));
	}
}
