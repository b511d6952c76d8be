/*
 * Drives the Podcast8916 activity under Robolectric. It checks that a first start lists three rows
 * and saves them, that a later start loads the saved file, and that an unreadable file is rebuilt.
 * It also checks that tapping a row opens the episode screen and that the info button shows track
 * details or a toast. The static current playlist and the local server are shared state, reset
 * before and after each test.
 */
package com.mivorio.dev137436.app382221;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

	/**
	 * Set only by the track info test; reset() stops it.
	 */
	private HttpServer server;

	/**
	 * Running this before each test also clears a playlist left behind by another test class.
	 */
	@Before
	@After
	public void reset() {
		Podcast8916_PlaylistManager.setCurrentPlaylist(null);
		if (server != null) {
			server.stop(0);
		}
	}

	private static RecyclerView list(Podcast8916 activity) {
		return (RecyclerView) activity.findViewById(R.id.podcast8916_list);
	}

	/**
	 * setup() runs the full start sequence, but rows appear later, so the method waits up to 10000
	 * ms for a first child and fails the test if none appears.
	 */
	private static Podcast8916 startWhenListed() {
		Podcast8916 activity = Robolectric.buildActivity(Podcast8916.class).setup().get();
		assertTrue(Host.runUntil(() -> list(activity).getChildCount() > 0, 10000));
		return activity;
	}

	/**
	 * Reads the title view of a row; getChildAt only reaches rows that are currently laid out.
	 */
	private static String title(Podcast8916 activity, int row) {
		return ((TextView) list(activity).getChildAt(row).findViewById(R.id.podcast8916_item_title)).getText().toString();
	}

	@Test
	public void firstStartExpandsAndSavesLaterStartLoads() {
		Podcast8916 first = startWhenListed();
		assertEquals(3, list(first).getChildCount());
		assertEquals("Live radio", title(first, 2));
		// Saving can finish after the rows appear, so the SAVED status gets its own wait of up to
		// 5000 ms.
		assertTrue(Host.runUntil(() -> Podcast8916_PlaylistManager.getStatus(first) == PlaylistStatus.SAVED, 5000));
		assertTrue(first.getFileStreamPath(Podcast8916.PLAYLIST_FILENAME).exists());

		// With the static playlist cleared, the second activity must read the saved file, which
		// then counts as FRESH.
		Podcast8916_PlaylistManager.setCurrentPlaylist(null);
		Podcast8916 later = startWhenListed();
		assertEquals("Welcome", title(later, 0));
		assertEquals(PlaylistStatus.FRESH, Podcast8916_PlaylistManager.getStatus(later));
	}

	@Test
	public void unreadableSavedPlaylistIsExpandedAgain() throws Exception {
		// Built without setup only to get a context for writing the file before the real start.
		Podcast8916 activity = Robolectric.buildActivity(Podcast8916.class).get();
		try (OutputStream out = activity.openFileOutput(Podcast8916.PLAYLIST_FILENAME, 0)) {
			// These five bytes are not a saved playlist; the test expects three rows afterwards,
			// as on a first start.
			out.write(new byte[] {0, 0, 0, 1, 5});
		}
		activity = startWhenListed();
		assertEquals(3, list(activity).getChildCount());
	}

	@Test
	public void tapOpensTheEpisode() {
		Podcast8916 activity = startWhenListed();
		list(activity).getChildAt(1).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Podcast8916_Episode.class.getName(), next.getComponent().getClassName());
		// The tapped row's position is passed as the TRACK_INDEX extra.
		assertEquals(1, next.getIntExtra("TRACK_INDEX", -1));
	}

	/**
	 * Clicks the row's info button and waits until the latest dialog's message contains the
	 * expected text. It then checks the dialog is showing and dismisses it, so the next call sees
	 * a new dialog.
	 */
	private static String trackInfo(Podcast8916 activity, int row, String expected) {
		list(activity).getChildAt(row).findViewById(R.id.podcast8916_item_info).performClick();
		Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(expected), 10000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void trackInfoOfAssetStreamPlainAndMissingItem() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Imitates an ICY stream: with icy-metaint 8, 8 audio bytes come first, then a length
		// byte. The byte 2 means 2 × 16 = 32 metadata bytes, holding StreamTitle padded with
		// zeros.
		server.createContext("/stream", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().add("icy-name", "Test FM");
			exchange.getResponseHeaders().add("icy-metaint", "8");
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();
			body.write(new byte[8]);
			byte[] meta = new byte[32];
			byte[] text = "StreamTitle='Now Song';".getBytes("UTF-8");
			System.arraycopy(text, 0, meta, 0, text.length);
			body.write(2);
			body.write(meta);
			body.close();
		});
		// Answers an HTML page instead of audio, for the failing radio row.
		server.createContext("/page", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<p>no stream</p>".getBytes("UTF-8"));
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Playlist playlist = new Playlist("test", "Test");
		playlist.add(new AudioItem("file:///android_asset/podcast8916_welcome.mp3", "Welcome", "Bundled", 1));
		playlist.add(new AudioItem(base + "/stream", "Radio", "Live", 3));
		playlist.add(new AudioItem(base + "/one.mp3", "One", "First", 1));
		playlist.add(new AudioItem("file:///android_asset/missing.mp3", "Gone", "", 1));
		playlist.add(new AudioItem(base + "/page", "Bad radio", "", 3));
		Podcast8916_PlaylistManager.setCurrentPlaylist(playlist);
		// Maps any file descriptor to the data source "asset", so the artist and year added next
		// are what the retriever reports for the bundled asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		Podcast8916 activity = startWhenListed();

		// The message lists the title line, then the retrieved fields (or stream title and station
		// name), then the description.
		assertEquals("Title: Welcome\nArtist: Mivorio\nYear: 2024\nBundled", trackInfo(activity, 0, "Mivorio"));
		assertEquals("Title: Radio\nNow Song\nTest FM\nLive", trackInfo(activity, 1, "Now Song"));
		assertEquals("Title: One\nFirst", trackInfo(activity, 2, "One"));
		assertTrue(activity.showingTrackInfo);

		// The missing asset gives a toast instead of a dialog; settle lets that work finish before
		// the check.
		list(activity).getChildAt(3).findViewById(R.id.podcast8916_item_info).performClick();
		Host.settle(100);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

		// A stream that answers a page ends like the other failures, and keeps the page
		list(activity).getChildAt(4).findViewById(R.id.podcast8916_item_info).performClick();
		// The HTML answer ends in a second toast. No dialog with id 3 exists, the trackInfoTask
		// field is back to null and the page body is kept in lastBadHtml.
		assertTrue(Host.runUntil(() -> ShadowToast.shownToastCount() == 2, 10000));
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(ReflectionHelpers.getField(activity, "trackInfoTask"));
		assertEquals("<p>no stream</p>", activity.lastBadHtml);
	}
}
