/*
 * Drives SoundboardService with action intents on one 60 s clip and checks its state, position and
 * notification after each one. send builds the intent from the action suffix and the clip URL and
 * then idles the main looper, so posted work finishes before check reads the service.
 */
package com.mivorio.dev137436.app382221;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackSoundboardTest {
	static final String URL = "http://localhost/clip.mp3";
	/**
	 * Set inside the test, so send and check only work after that.
	 */
	SoundboardService sb;

	void send(String action) {
		sb.onStartCommand(new Intent("com.mivorio.dev137436.app382221.soundboard.action." + action)
				.setData(Uri.parse(URL)), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void check(AudioService.PlaybackState state, int position) {
		assertEquals(state, sb.getState());
		assertEquals(position, sb.getCurrentPosition());
	}

	@Test
	public void answersEachAction() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(60000, 0));
		sb = Robolectric.buildService(SoundboardService.class).create().get();
		NotificationManager nm = (NotificationManager) sb.getSystemService(Context.NOTIFICATION_SERVICE);
		send("URL");
		// Idling the looper for 3000 ms also moves the player's clock, so the position reads 3000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		check(AudioService.PlaybackState.Playing, 3000);
		assertEquals(URL + " (playing)", shadowOf(nm).getAllNotifications().get(0)
				.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// PLAY during playback restarts the clip at 0.
		send("PLAY");
		check(AudioService.PlaybackState.Playing, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// After 2 s more of playback, REWIND returns to 0 and the state stays Playing.
		send("REWIND");
		check(AudioService.PlaybackState.Playing, 0);
		send("PAUSE");
		check(AudioService.PlaybackState.Paused, 0);
		// The conditional actions leave the state alone when it already matches.
		send("PAUSE_IF_PLAYING");
		check(AudioService.PlaybackState.Paused, 0);
		send("PLAY_IF_PAUSED");
		check(AudioService.PlaybackState.Playing, 0);
		send("PAUSE_IF_PLAYING");
		check(AudioService.PlaybackState.Paused, 0);
		send("PLAY_IF_PAUSED");
		// A single clip has nothing to skip to
		send("SKIP");
		check(AudioService.PlaybackState.Stopped, 0);
		// Stopping also cancels the notification, so none is left.
		assertEquals(0, shadowOf(nm).size());

		// A new URL after the stop plays from 0 again.
		send("URL");
		check(AudioService.PlaybackState.Playing, 0);
		send("STOP");
		check(AudioService.PlaybackState.Stopped, 0);
	}
}
