package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.media.AudioManager;

/**
 * Convenience wrapper for managing audio focus. The callback is optional, it is
 * only called when non-null.
 */
public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioManager audioManager;
    AudioFocusCallback callback;

    /**
     * Constructor.
     * @param context Application context.
     * @param callback Optional callback to receive audio focus change notifications.
     */
    public AudioFocusHelper(Context context, AudioFocusCallback callback) {
        // The context is used only here and is not kept.
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
    }

    /**
     * Request audio focus for the music stream.
     * @param focusType Choose between AUDIOFOCUS_GAIN,
     *                  AUDIOFOCUS_GAIN_TRANSIENT or
     *                  AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
     * @return True if focus was granted.
     */
    public boolean requestFocus (int focusType) {
        // Any other result than AUDIOFOCUS_REQUEST_GRANTED returns false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                                                   focusType);
    }

    /**
     * Clear audio focus.
     * @return Success or failure
     */
    public boolean abandonFocus () {
        // Same result codes as the request.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    /**
     * Handle focus changes and dispatch event to the callback.
     * @param focusStatus Audio focus status.
     */
    public void onAudioFocusChange(int focusStatus) {
        // With no callback, focus changes are ignored.
        if (callback != null) {
            switch (focusStatus) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    callback.onFocusGained();
                    break;

                // Permanent and transient loss both pass false, so the callback cannot duck.
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    callback.onFocusLost(false);
                    break;

                // Only the can-duck loss passes true.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    callback.onFocusLost(true);
                    break;
            }
        }
    }
}
