/*
 * Requests music-stream audio focus, registering itself as the listener, and maps each focus
 * change AudioManager reports onto the two AudioFocusCallback methods.
 */
package com.mivorio.dev137436.app382221;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {

    AudioManager audioManager;
    AudioFocusCallback callback;

    public AudioFocusHandler(Context context, AudioFocusCallback callback) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
    }

    public boolean requestFocus(int duration) {

        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                duration);

        // Only a granted request returns true; any other result gives false.
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no callback set, every focus change is a no-op.
        if (callback == null)
            return;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                callback.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // Permanent and transient losses both report duckMode false, and only the can-duck
            // loss reports true; any other code falls through the switch and is ignored.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                callback.onFocusLost(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                callback.onFocusLost(true);
                break;
        }
    }
}
