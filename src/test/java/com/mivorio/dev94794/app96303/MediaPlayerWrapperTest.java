/*
 * Drives MediaPlayerWrapper through refused calls and through a recreate between streams. The
 * wrapper's state field is read directly to check each transition.
 */
package com.mivorio.dev94794.app96303;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wrapper refuses calls that MediaPlayer's state table forbids (MediaAction), before MediaPlayer sees them. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerWrapperTest
{
	@Test
	public void outOfStateCallsAreRefused() throws Exception
	{
		AppHost.prepare();
		MediaPlayerWrapper wrapper = new MediaPlayerWrapper();
		try
		{
			wrapper.pause();
			fail("pause while IDLE");
		}
		catch (IllegalStateException expected)
		{
		}
		// In IDLE, getDuration and isPlaying answer 0 and false instead of throwing like pause.
		assertEquals(0, wrapper.getDuration());
		assertFalse(wrapper.isPlaying());
		wrapper.setDataSource(PlaybackTest.EPISODE2);
		try
		{
			// A source can be set only once; a second call must go through reset first.
			wrapper.setDataSource(PlaybackTest.EPISODE2);
			fail("second source");
		}
		catch (IllegalStateException expected)
		{
		}
		try
		{
			wrapper.seekTo(1000);
			fail("seek before prepare");
		}
		catch (IllegalStateException expected)
		{
		}
		// The refused calls left the state where setDataSource put it.
		assertEquals(MediaPlayerState.INITIALIZED, wrapper.state);
		wrapper.reset();
		assertEquals(MediaPlayerState.IDLE, wrapper.state);
	}

	@Test
	public void aRecreatedPlayerTracksTheNextStreamFromZero() throws Exception
	{
		AppHost.prepare();
		MediaPlayerWrapper wrapper = new MediaPlayerWrapper();
		wrapper.setDataSource(AppHost.LIVE);
		wrapper.prepareAsync();
		// settle lets prepareAsync finish, so start is allowed.
		AppHost.settle();
		wrapper.start();
		// The short sleep lets the live stream's position move past zero, so the zero checked at
		// the end must come from recreate and not from an unstarted player.
		Thread.sleep(50);
		wrapper.pause();
		wrapper.recreate();
		wrapper.setDataSource(PlaybackTest.EPISODE2);
		assertEquals(0, wrapper.getCurrentPosition());
	}
}
