/*
 * Robolectric tests for the episode screen together with AudioService and AudioCacheService. setUp
 * gives both episode URLs 10 s of media, creates one instance of each service and registers their
 * binders for the app's bind intents, so the screen and the audio service bind these same
 * instances. Robolectric only records the service intents the screen starts; deliver hands those
 * aimed at AudioService to the shared instance and then idles the main looper. Most tests put a
 * two-episode playlist into the static playlist manager, open the screen on a track, and drive it
 * by clicks, menu items and broadcasts before checking the service and the views.
 */
package com.mivorio.dev137436.app382221;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Package prefix used to build the action, extra and broadcast names.
	 */
	static final String P = "com.mivorio.dev137436.app382221";
	static final String URL1 = "http://localhost/ep1.mp3", URL2 = "http://localhost/ep2.mp3";
	static final String DATE = "Tue, 10 Jun 2025 04:00:00 GMT";
	Application app;
	AudioService audio;
	AudioCacheService cache;
	Podcast8916_Episode activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL1), new MediaInfo(10000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL2), new MediaInfo(10000, 0));
		// The screen (and the audio service) bind these instances
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// The bind is registered for the explicit start intent of that class, with the binder the
		// instance returns from onBind.
		bind(".AudioCache.action.START", AudioCacheService.class, cache.onBind(null));
		audio = Robolectric.buildService(AudioService.class).create().get();
		bind(".audio.action.START", AudioService.class, audio.onBind(null));
		idle();
	}

	void bind(String action, Class<?> cls, IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(P + action, null, app, cls), new ComponentName(app, cls), binder);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void advance(int ms) {
		// idleFor moves the looper clock, and the media player shadows follow that clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Episode 1 has full metadata and an 1800 s duration; episode 2 has no description and a date
	 * that cannot be parsed, so both display paths are covered.
	 */
	void open(int track) {
		Playlist playlist = new Playlist("pod", "Podcast");
		AudioItem a = new AudioItem(URL1, "Ep 1", "First", AudioItem.TYPE_FILE);
		a.date = DATE;
		a.artist = "Ann";
		a.album = "Pod";
		a.duration = 1800;
		playlist.add(a);
		AudioItem b = new AudioItem(URL2, "Ep 2", null, AudioItem.TYPE_FILE);
		b.date = "someday";
		playlist.add(b);
		open(playlist, track);
	}

	void open(Playlist playlist, int track) {
		// The screen reads the current playlist from the static manager, so the playlist is set
		// before the activity is built.
		Podcast8916_PlaylistManager.setCurrentPlaylist(playlist);
		// setup takes the activity through create, start and resume before the checks.
		activity = Robolectric.buildActivity(Podcast8916_Episode.class,
				new Intent(app, Podcast8916_Episode.class).putExtra("TRACK_INDEX", track))
				.setup().get();
		idle();
	}

	/** Hands the intents the screen started to the audio service, as the system would. */
	void deliver() {
		Intent intent;
		// Drains every recorded start; intents for other services, such as the cache, are dropped,
		// and each delivery uses start id 1.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				audio.onStartCommand(intent, 0, 1);
			}
		}
		idle();
	}

	void play() {
		// The click only records a start intent, so deliver has to run before the service acts on
		// it.
		activity.findViewById(R.id.play).performClick();
		deliver();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void option(int id) {
		// RoboMenuItem carries only the id, which is all the screen needs to choose the action.
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		deliver();
	}

	@Test
	public void episodeScreenShowsTrackAndNavigates() {
		// Opened with no track, the screen lets the cache's broadcasts pass
		open(-1);
		// No assertion follows; the broadcast only has to be handled before the screen is reopened
		// on a track.
		app.sendBroadcast(new Intent(P + ".AudioCache.broadcast.DOWNLOADED").putExtra(P + ".extra.FROM_URI", URL1));
		idle();
		open(0);
		assertEquals("Ep 1", text(R.id.title_text));
		assertEquals("1 of 2", text(R.id.track_text));
		// The date is shown relative to now, so the expected text is built the same way, with
		// minute resolution and abbreviated flags.
		assertEquals(DateUtils.getRelativeTimeSpanString(DateParser.parse(DATE).getTime(),
				System.currentTimeMillis(), 60000L, DateUtils.FORMAT_ABBREV_RELATIVE
						| DateUtils.FORMAT_ABBREV_MONTH).toString(), text(R.id.date_text));
		assertEquals("First", text(R.id.description_text));
		// 1800 s shows as 30:00 while the media itself is 10 s long, so before playback the total
		// comes from the item's duration field.
		assertEquals("30:00", text(R.id.time_total));
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		assertEquals("Mivorio Podcast", toolbar.getTitle().toString());
		assertTrue(toolbar.getNavigationIcon() != null);

		// onNewIntent changes the track in place: the unparseable date is shown as given and the
		// missing description gets the fallback text.
		activity.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1));
		assertEquals("2 of 2", text(R.id.track_text));
		assertEquals("someday", text(R.id.date_text));
		assertEquals("No description", text(R.id.description_text));

		// Up leads to the episode list
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// Up starts the episode list and finishes this screen.
		assertEquals(Podcast8916.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playSeekPauseRewindStopFromScreen() {
		open(0);
		play();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		// Until the stream is fully buffered, the status reads Streaming.
		assertEquals("Streaming", text(R.id.status_text));

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The listener is called as a user drag would call it; the position goes to the service
		// and is stored in the cache under the episode URL.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		idle();
		assertEquals(4000, audio.getCurrentPosition());
		assertEquals(4000, cache.getInt(URL1));

		activity.findViewById(R.id.pause).performClick();
		deliver();
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertEquals("Paused", text(R.id.status_text));

		// Rewind sets the service, the seek bar and the stored resume point all to 0.
		option(R.id.rewind);
		idle();
		assertEquals(0, audio.getCurrentPosition());
		assertEquals(0, seekBar.getProgress());
		assertEquals(0, cache.getInt(URL1));

		// A fully buffered stream plays on as Playing, not as the stored Paused
		audio.onBufferingUpdate(audio.player.mediaPlayer, 100);
		play();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		// Once buffering reports 100, the status reads Playing instead of Streaming.
		assertEquals("Playing", text(R.id.status_text));
		// Stop clears the status, shows the play button again and makes the download item visible.
		option(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertEquals("", text(R.id.status_text));
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.download).isVisible());

		// Back finishes the screen.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void broadcastsMoveSeekBarBlinkWhilePausedAndResumePointIsRestored() {
		open(0);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Seeking to 3000 on episode 1 before any playback stores 3000 as its resume point, which
		// the end of the test reads back.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		activity.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1));
		play();
		// Episode 2 plays for 2 s before the pause.
		advance(2000);
		activity.findViewById(R.id.pause).performClick();
		deliver();
		// POSITION_CHANGED on pause moves the seek bar and stores the resume point
		assertEquals(audio.getCurrentPosition(), seekBar.getProgress());
		assertEquals(audio.getCurrentPosition(), cache.getInt(URL2));
		View time = activity.findViewById(R.id.time_current);
		// While paused, the current-time view must show a different visibility across a 500 ms
		// step.
		advance(500);
		int first = time.getVisibility();
		advance(500);
		assertTrue(first != time.getVisibility());

		// The other episode shows its own stored resume point
		activity.onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
		// The stored 3000 ms shows as 0:03.
		assertEquals(3000, seekBar.getProgress());
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void radioStreamPlaysWithoutTheCache() {
		String live = "http://localhost/live";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), new MediaInfo(10000, 0));
		// Binding to the cache is refused, so the radio stream must play without it.
		shadowOf(app).declareActionUnbindable(P + ".AudioCache.action.START");
		Playlist playlist = new Playlist("radio", "Radio");
		playlist.add(new AudioItem(live, "Live", null, AudioItem.TYPE_RADIO_STREAM));
		open(playlist, 0);
		play();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals(live, audio.getCurrentItem().url);
	}

	@Test
	public void cachedItemPlaysFromItsFileAndAssetFromTheApk() {
		// Every source gets 10 s of media, so the cached file path and the asset can both play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
		// A file path, a flag and a DOWNLOADED status make URL1 count as cached, so the player is
		// expected to get the file path instead of the URL.
		cache.putString(URL1, "/data/cache/ep1.mp3");
		cache.putBoolean(URL1, true);
		cache.putWithStatus(URL1, CacheItem.CacheStatus.DOWNLOADED);
		open(0);
		play();
		assertEquals(DataSource.toDataSource("/data/cache/ep1.mp3"),
				shadowOf(audio.player.mediaPlayer).getDataSource());
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		// A local file reads as Playing, not Streaming.
		assertEquals("Playing", text(R.id.status_text));
		option(R.id.stop);
		assertEquals("", text(R.id.status_text));

		Playlist assets = new Playlist("assets", "Assets");
		assets.add(new AudioItem("file:///android_asset/podcast8916_welcome.mp3", "Welcome", null,
				AudioItem.TYPE_FILE));
		// Sets the playlist on the service and sends PLAY with a track index directly, without the
		// screen, using start id 2.
		audio.setPlaylist(assets);
		audio.onStartCommand(new Intent(P + ".audio.action.PLAY").putExtra(P + ".extra.TRACK_INDEX", 0), 0, 2);
		idle();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		// An asset inside the app is not treated as a stream.
		assertTrue(!audio.isStreaming());
	}

	@Test
	public void completionMovesToNextTrackThenStops() {
		open(0);
		play();
		// Advancing by the 10 s media length completes episode 1, so currentTrack moves to 1 and
		// the screen follows it.
		advance(10000);
		assertEquals(1, audio.currentTrack);
		assertEquals("2 of 2", text(R.id.track_text));
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());

		// Back on the first episode, "go to current track" shows the one playing
		activity.onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
		assertEquals("1 of 2", text(R.id.track_text));
		option(R.id.goto_current_track);
		assertEquals("2 of 2", text(R.id.track_text));

		// When the last track completes, playback stops and the playlist index stays on that
		// track.
		advance(10000);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
	}

	@Test
	public void unplayableStreamShowsError() {
		// Preparing URL2 throws, so the second play fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL2), new IOException("gone"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		open(0);
		play();
		// Playing episode 1 first posts one playback notification.
		assertEquals(1, shadowOf(notifications).size());
		activity.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1));
		play();
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		assertEquals("Error", text(R.id.status_text));
		assertTrue(shown(R.id.play));
		// As after a stop: no notification, and the focus is given up
		assertEquals(0, shadowOf(notifications).size());
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// A listener is recorded as the last one abandoned, which shows the audio focus was
		// released.
		assertTrue(shadowOf(am).getLastAbandonedAudioFocusListener() != null);
	}

	@Test
	public void contextMenuStreamsAndShareSendsTrack() {
		open(0);
		// A real context menu is built; the screen adds items with ids 11, 12, 14 and 16, where 14
		// is titled Stream and starts playback, and 16 leads to Paused.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, activity.findViewById(R.id.play), null);
		assertEquals("Stream", menu.findItem(14).getTitle().toString());
		assertTrue(menu.findItem(11) != null && menu.findItem(12) != null);
		activity.onContextItemSelected(menu.findItem(14));
		deliver();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());

		menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, activity.findViewById(R.id.play), null);
		activity.onContextItemSelected(menu.findItem(16));
		deliver();
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The expected share text holds the title, artist, album, a short date and then the URL.
		String date = DateUtils.formatDateTime(activity, DateParser.parse(DATE).getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		assertEquals("Listening to Ep 1 (Ann, Pod, " + date + ") " + URL1,
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void audioFocusPausesDucksAndResumes() {
		open(0);
		play();
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The listener from the last focus request is called directly with each focus change.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
		ShadowMediaPlayer mp = shadowOf(audio.player.mediaPlayer);

		// Ducking lowers the left volume to 0.2 and keeps Playing, and a gain restores it to 1.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.2f, mp.getLeftVolume(), 0.001f);
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, mp.getLeftVolume(), 0.001f);

		// A transient loss pauses playback and the screen shows play; a gain resumes it. The
		// looper is idled after each change so the screen updates.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		idle();
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		assertTrue(shown(R.id.play));
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idle();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertTrue(shown(R.id.pause));
	}
}
