/*
 * Receives audio focus changes; duckMode marks a loss that allows ducking.
 */
package com.mivorio.dev137436.app382221;

public interface AudioFocusCallback {
    public void onFocusLost(boolean duckMode);
    public void onFocusGained();
}
