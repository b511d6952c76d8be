package com.mivorio.dev137436.app382221;

import android.media.MediaPlayer;

/**
 * Wraps the MediaPlayer of one item. Once prepared it seeks to the requested start point, starts
 * playing and then hands on to the listener; commands the player cannot take yet (or at all, as
 * seeking in a live stream) are reported by isSupported.
 */
final class PlaybackController implements MediaPlayer.OnPreparedListener {

    enum Command { SEEK_TO, PAUSE }

    final MediaPlayer mediaPlayer = new MediaPlayer();
    private final MediaPlayer.OnPreparedListener listener;
    private boolean prepared;
    private int startAt;

    PlaybackController(MediaPlayer.OnPreparedListener listener) {
        this.listener = listener;
        // The controller is its own prepared listener, so the seek and start happen before the
        // caller's listener runs.
        mediaPlayer.setOnPreparedListener(this);
    }

    /**
     * Prepares asynchronously; playback starts at startAt ms when that can be sought.
     */
    void prepare(int startAt) {
        this.startAt = startAt;
        // A data source must already be set on mediaPlayer. prepareAsync from any other state
        // throws IllegalStateException.
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A start point of 0 or less, or a stream without a duration, starts from wherever the
        // player is.
        if (startAt > 0 && isSupported(Command.SEEK_TO)) {
            mp.seekTo(startAt);
        }
        // Started before the caller is told, so the listener sees a playing player.
        mp.start();
        listener.onPrepared(mp);
    }

    boolean isPrepared() {
        return prepared;
    }

    /**
     * Seeking needs a known duration, which live streams do not have.
     */
    boolean isSupported(Command command) {
        if (!prepared) {
            return false;
        }
        // PAUSE needs only prepared. SEEK_TO also needs a positive duration; getDuration gives -1
        // or 0 when the length is unknown.
        return command != Command.SEEK_TO || mediaPlayer.getDuration() > 0;
    }

    void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    int getDuration() {
        // Returns 0 before preparation and after release, instead of asking the player in a state
        // where the call is invalid.
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    void release() {
        // Cleared first so the getters return 0. A released player cannot be prepared again.
        prepared = false;
        mediaPlayer.release();
    }
}
