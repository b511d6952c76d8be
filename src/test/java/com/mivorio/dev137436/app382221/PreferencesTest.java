/*
 * Checks the play mode preference from end to end. The episode menu opens the preferences screen,
 * and picking a mode stores it under DEFAULT_PLAY_MODE, updates the row summary and is returned by
 * getPlayMode. Play on the episode screen then starts FileDownloader. Other tests check that the
 * summary tracks changes while resumed, catches up on resume, and that the default mode is STREAM.
 */
package com.mivorio.dev137436.app382221;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private static final String KEY = "DEFAULT_PLAY_MODE";

	/**
	 * Idles the main looper first so pending list updates are drawn before the rows are read.
	 */
	private static ListView list(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.findViewById(android.R.id.list);
	}

	/**
	 * The play mode is the first row; text2 holds its summary.
	 */
	private static String summary(Activity activity) {
		TextView text = list(activity).getChildAt(0).findViewById(android.R.id.text2);
		return text.getText().toString();
	}

	@Test
	public void pickedPlayModeIsStoredShownAndUsed() {
		Playlist playlist = new Playlist("pod", "Podcast");
		playlist.add(new AudioItem("http://127.0.0.1:9/episode.mp3", "Episode", null, AudioItem.TYPE_FILE));
		Podcast8916_PlaylistManager.setCurrentPlaylist(playlist);
		ActivityController<Podcast8916_Episode> episode = Robolectric.buildActivity(Podcast8916_Episode.class,
				new Intent().putExtra("TRACK_INDEX", 0)).setup();
		Host.pump();
		shadowOf(episode.get()).clickMenuItem(R.id.preferences);
		Intent open = shadowOf(episode.get()).getNextStartedActivity();
		// The episode screen is paused and stopped here so it can be restarted later, like
		// returning from preferences.
		episode.pause().stop();
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class, open).setup().get();
		assertEquals("Preferences", activity.getActionBar().getTitle());
		assertEquals("Stream", summary(activity));

		ListView list = list(activity);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Picks the second choice in the dialog, which the test expects to store
		// DOWNLOAD_AND_PLAY.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		assertEquals("DOWNLOAD_AND_PLAY",
				PreferenceManager.getDefaultSharedPreferences(activity).getString(KEY, null));
		assertEquals("Download and play", summary(activity));
		assertEquals(PlayerType.DOWNLOAD_AND_PLAY, PodcastPreferences.getPlayMode(activity));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Clicks every ImageButton in the toolbar; the test expects this to finish the preferences
		// activity.
		for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
			if (activity.toolbar.getChildAt(i) instanceof ImageButton) {
				activity.toolbar.getChildAt(i).performClick();
			}
		}
		assertTrue(activity.isFinishing());

		// Back on the episode screen, Play downloads first
		episode.restart().start().resume();
		Host.pump();
		// Mounted storage is set, and earlier started services are cleared, so
		// getNextStartedService returns the service started by Play.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearStartedServices();
		episode.get().findViewById(R.id.play).performClick();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
		// No @After in this class, so the static playlist is cleared here.
		Podcast8916_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void summaryFollowsChangesWhileResumedAndCatchesUpOnResume() {
		ActivityController<PodcastPreferences> controller =
				Robolectric.buildActivity(PodcastPreferences.class).setup();
		Activity activity = controller.get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		prefs.edit().putString(KEY, "DOWNLOAD_AND_PLAY").commit();
		assertEquals("Download and play", summary(activity));

		// While paused, a committed change leaves the shown summary as it was; resume then brings
		// it up to date.
		controller.pause();
		prefs.edit().putString(KEY, "STREAM").commit();
		assertEquals("Download and play", summary(activity));
		controller.resume();
		assertEquals("Stream", summary(activity));
	}

	@Test
	public void playModeDefaultsToStream() {
		assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));
	}
}
