/*
 * A soundboard audio service built on AudioService. It asks for transient, duckable audio focus
 * and rewinds playback that is already running before handling a new play intent. Start-command
 * intents are dispatched by their action string to the inherited request handlers. Logging and
 * playback-event hooks are left empty, and binding returns a ServiceBinder around this instance.
 */
package com.mivorio.dev94794.app96303;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	@Override
	final void requestAudioFocus() {
		// Requests focus only when not already focused. The state becomes Focused only if the
		// helper grants the request, so a denied request or a null helper leaves it unchanged.
		if (audioFocusState != AudioFocusState.Focused){
            if (audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
                    audioFocusState = AudioFocusState.Focused;
            }
		}
	}

	@Override
	final void playFromIntent(Intent intent)
	{
        // When playback is running and seeking is allowed, it seeks to position 0 before passing
        // the intent to the inherited play logic.
        if ((playerState == PlayerState.Playing) && (playback != null) && (playback.isActionAllowed(MediaAction.SEEK_TO)))
        	playback.seekTo(0);
        
        super.playFromIntent(intent);
	}

	@Override
	protected final void logMessage(String message) {
	}

	@Override
	protected final void logProgress(String tag, long duration)
	{
	}

	@Override
	final int getRestartCode()
	{
		return Service.START_NOT_STICKY;
	}

	@Override
	final int getResumeCode()
	{
		return Service.START_STICKY;
	}

	@Override
	public final String getPlayAction()
	{
		return "com.mivorio.dev94794.app96303.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.mivorio.dev94794.app96303.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction()
	{
		return "com.mivorio.dev94794.app96303.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction()
	{
		return "com.mivorio.dev94794.app96303.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction()
	{
		return "com.mivorio.dev94794.app96303.soundboard.action.REWIND";
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackResumed() {
	}

	@Override
	protected final void onTrackEnded() {
	}

	@Override
	protected final void onTrackStarted() {
	}

    @Override
    public IBinder onBind(Intent intent)
    {
      return new ServiceBinder(this);
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
      // Runs once the MediaPlayer reports it is prepared: it marks the state Playing and updates
      // the notification before starting the player.
      setPlayerState(PlayerState.Playing);
      updateNotification(getTrackTitle() + " (playing)");
      startMediaPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
      // Compares the action with each getter in turn, and an action that matches none of them
      // leads to no request.
      String action = intent.getAction();
      
      if (action.equals(getPlayAction()))
      {
    	  playFromIntent(intent);
      }
      else if (action.equals(getPauseAction()))
      {
    	  processPauseRequest();
      }
      else if (action.equals(getSkipAction()))
      {
        processSkipRequest();
      }
      else if (action.equals(getStopAction()))
      {
        processStopRequest();
      }
      else if (action.equals(getRewindAction()))
        processRewindRequest();
      else if (action.equals("com.mivorio.dev94794.app96303.soundboard.action.URL"))
        processUrlRequest(intent);
      // START_NOT_STICKY: if killed, the system does not recreate the service without a new
      // intent.
      return Service.START_NOT_STICKY;
    } 
}
