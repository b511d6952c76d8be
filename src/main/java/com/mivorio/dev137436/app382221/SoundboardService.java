/*
 * Audio service for soundboard sounds, built on AudioService. onStartCommand maps each incoming
 * action string to a playback method of the base service. startPlayback restarts a sound that is
 * already playing, and onPrepared marks playback as playing and refreshes the notification. Most
 * session, pause, stop and track hooks are empty, and resumeIfNeeded only ever cancels resumption,
 * and only for radio streams.
 */
package com.mivorio.dev137436.app382221;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final void startPlayback(Intent intent) {
        // Restart from the beginning when the sound is already playing
        if (state == AudioService.PlaybackState.Playing && player != null
                && player.isSupported(PlaybackController.Command.SEEK_TO)) {
            player.seekTo(0);
        }
        // If the sound was not playing, or seeking is unsupported, the base startPlayback handles
        // the request alone.
        super.startPlayback(intent);
    }

    @Override
    protected final void onSeekPosition(String fileName, long timeStamp) {
    }

    @Override
    final int getPlaybackType() { return AudioManager.AUDIOFOCUS_GAIN; }

    @Override
    final int getFallbackType() { return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT; }

    @Override
    protected final void onTrackChanged(String track) {
    }

    @Override
    public final String getPlayAction() {
        // The five action getters return the same strings that onStartCommand compares against, so
        // a change must be made in both places.
        return "com.mivorio.dev137436.app382221.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev137436.app382221.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev137436.app382221.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev137436.app382221.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev137436.app382221.soundboard.action.REWIND";
    }

    @Override
    protected final void restoreSession() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each call returns a new binder wrapping this service.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(AudioService.PlaybackState.Playing);
        // The notification text, the track title followed by the playing label in parentheses, is
        // set before updateNotification so the refreshed notification carries it.
        setNotificationText(getTrackTitle() +
                " (" + getString(R.string.audio_notification_playing) + ")");

        updateNotification();
    }

    @Override
    public int onStartCommand(
            Intent intent, int flags, int startId) {
        // A null intent does nothing, and an action that matches none of the branches is ignored;
        // both still return START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app382221.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            }
            else if ("com.mivorio.dev137436.app382221.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            }
            else if ("com.mivorio.dev137436.app382221.soundboard.action.SKIP".equals(action)) {
                skip();
            }
            else if ("com.mivorio.dev137436.app382221.soundboard.action.STOP".equals(action)) {
                stop();
            }
            else if ("com.mivorio.dev137436.app382221.soundboard.action.REWIND".equals(action)) {
                rewind();
            }
            else if ("com.mivorio.dev137436.app382221.soundboard.action.URL".equals(action)) {
                // This action and the two after it exist only as literals here, with no getter.
                playUrl(intent);
            }
            else if ("com.mivorio.dev137436.app382221.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev137436.app382221.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // The system does not recreate the service after killing it unless intents are still
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onUserAction() {
    }

    @Override
    final void resumeIfNeeded() {
        // Drops any pending resume once the current item is a radio stream, so that item is not
        // resumed.
        if (resumeMode != AudioService.ResumeMode.NO_RESUME && currentItem != null &&
                currentItem.hasType(AudioItem.TYPE_RADIO_STREAM)) {
            resumeMode = AudioService.ResumeMode.NO_RESUME;
        }
    }
}
