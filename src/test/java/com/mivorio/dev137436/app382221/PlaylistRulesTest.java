/*
 * Tests the playlist manager service's save, load and cancel cycle, playlist expansion from
 * parallel arrays, audio item kinds and parceling, and how StreamInfoTask reports answers that are
 * not audio. Manager commands are intents built by command() and passed straight to
 * onHandleIntent. Each result is read back from the static status and from the suffix of the last
 * broadcast action. The current playlist is static state shared across tests, so the @After method
 * clears it.
 */
package com.mivorio.dev137436.app382221;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

	/**
	 * Action and extra keys are formed by appending a suffix such as LOAD or FILENAME to these
	 * prefixes; the two prefixes differ, so each is kept exactly as is.
	 */
	private static final String ACTION = "com.mivorio.dev137436.app382221.Podcast8916.PlaylistManager.action.";
	private static final String EXTRA = "com.mivorio.dev137436.app382221.PlaylistManager.extra.";

	/**
	 * Every command names the same file, rules.dat, so a SAVE followed by a LOAD reads back what
	 * was just written; maxAge travels as the MAX_AGE_MILLISECS extra.
	 */
	private static Intent command(String action, long maxAge) {
		return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", "rules.dat")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/**
	 * The greedy pattern strips everything up to the last dot, so an action ending in
	 * ".PLAYLIST_NOT_LOADED" gives PLAYLIST_NOT_LOADED; at least one broadcast must already have
	 * been sent.
	 */
	private static String lastBroadcast(Podcast8916_PlaylistManager manager) {
		List<Intent> sent = shadowOf(manager.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction().replaceAll(".*\\.", "");
	}

	@After
	public void noPlaylist() {
		Podcast8916_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void managerSavesLoadsByAgeAndCancels() throws Exception {
		Podcast8916_PlaylistManager manager = Robolectric.buildService(Podcast8916_PlaylistManager.class).create().get();
		// Before any SAVE in this test, a LOAD reports NOT_FOUND and broadcasts
		// PLAYLIST_NOT_LOADED.
		manager.onHandleIntent(command("LOAD", 0));
		assertEquals(PlaylistStatus.NOT_FOUND, Podcast8916_PlaylistManager.getStatus(manager));
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast(manager));

		Playlist saved = new Playlist("id", "Name");
		saved.ownerPrefix = "owner";
		AudioItem radio = new AudioItem("http://127.0.0.1:1/radio", "Radio", null, AudioItem.TYPE_RADIO_STREAM);
		radio.date = "2024-01-02";
		saved.add(radio);
		// SAVE writes the static current playlist, so it is set first.
		Podcast8916_PlaylistManager.setCurrentPlaylist(saved);
		manager.onHandleIntent(command("SAVE", 0));
		assertEquals(PlaylistStatus.SAVED, Podcast8916_PlaylistManager.getStatus(manager));

		// Cleared so the playlist seen after the next LOAD must come from the file rather than be
		// the saved object itself.
		Podcast8916_PlaylistManager.setCurrentPlaylist(null);
		// A 60000 ms maximum age easily covers the file written a moment ago, so it counts as
		// FRESH.
		manager.onHandleIntent(command("LOAD", 60000));
		assertEquals(PlaylistStatus.FRESH, Podcast8916_PlaylistManager.getStatus(manager));
		Playlist loaded = Podcast8916_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isSameAs(saved));
		assertEquals("owner", loaded.ownerPrefix);
		AudioItem item = loaded.getItem(0);
		assertEquals("2024-01-02", item.date);
		// The description was null when saved and is still null after the round trip.
		assertNull(item.description);
		assertTrue(item.isRadioStream());

		// After sleeping 5 ms, a maximum age of 1 ms makes the file too old, so the load reports
		// STALE and nothing is loaded.
		Thread.sleep(5);
		manager.onHandleIntent(command("LOAD", 1));
		assertEquals(PlaylistStatus.STALE, Podcast8916_PlaylistManager.getStatus(manager));
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast(manager));

		// The cancel goes through onStartCommand, not onHandleIntent; the next LOAD then reports
		// CANCELLED_LOADING and broadcasts ERROR.
		manager.onStartCommand(command("CANCEL", 0), 0, 1);
		manager.onHandleIntent(command("LOAD", 0));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast8916_PlaylistManager.getStatus(manager));
		assertEquals("ERROR", lastBroadcast(manager));
	}

	@Test
	public void expanderFillsGapsAndStopsWhenCancelled() {
		// The four arrays are uneven: two entries, one title, no descriptions, and types "1" and
		// "x". The result still has two items; the second gets an empty title and is unsupported.
		// Reading index 2, past the end, returns null.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Name");
		expander.title = "Title";
		Playlist playlist = expander.expand(new String[] {"a.mp3", "b.pls"}, new String[] {"A"},
				new String[0], new String[] {"1", "x"}).build();
		assertEquals(Playlist.PlaylistExpander.ExpanderState.DONE, expander.state);
		assertEquals("Title", playlist.title);
		assertEquals(2, playlist.size());
		assertEquals("", playlist.getItem(1).title);
		assertTrue(playlist.getItem(1).isUnsupported());
		assertNull(playlist.getItem(2));
		assertFalse(playlist.isSameAs(null));

		// When cancel() comes before expand, build() returns null even though an entry was given;
		// null arrays for the other fields are accepted.
		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "Name");
		cancelled.cancel();
		assertNull(cancelled.expand(new String[] {"a.mp3"}, null, null, null).build());
	}

	@Test
	public void itemKindsAndParcel() {
		// Only the TYPE_FILE item is cacheable; stream playlists and radio streams are not, and an
		// unknown type such as 7 counts as unsupported.
		AudioItem file = new AudioItem("http://127.0.0.1:1/a.mp3", "A", "D", AudioItem.TYPE_FILE);
		assertTrue(file.isCacheable());
		assertFalse(file.isRadioStream() || file.isStreamPlaylist() || file.isUnsupported());
		AudioItem list = new AudioItem("http://127.0.0.1:1/a.m3u", "L", "D", AudioItem.TYPE_STREAM_PLAYLIST);
		assertTrue(list.isStreamPlaylist());
		assertFalse(list.isCacheable());
		AudioItem radio = new AudioItem("http://127.0.0.1:1/r", "R", "D", AudioItem.TYPE_RADIO_STREAM);
		assertTrue(radio.hasType(AudioItem.TYPE_RADIO_STREAM));
		assertFalse(radio.isCacheable() || file.hasType(AudioItem.TYPE_RADIO_STREAM));
		assertTrue(new AudioItem("x", "X", "D", 7).isUnsupported());

		// Album and duration are set after construction so the parcel round trip also covers these
		// fields.
		radio.album = "Album";
		radio.duration = 61;
		Parcel parcel = Parcel.obtain();
		radio.writeToParcel(parcel, 0);
		// Rewinds the parcel so CREATOR reads from the first written byte rather than from the
		// end.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isSameAs(radio));
		assertEquals("Album", copy.album);
		assertEquals(61, copy.duration);
		assertTrue(copy.isRadioStream());
		assertFalse(copy.isSameAs(null));
	}

	@Test
	public void streamInfoReportsHtmlAnswers() throws Exception {
		// Port 0 lets the system choose a free port, which is read back for the base URL; the
		// handler returns an HTML page with status 503 for /full and 200 for any other path.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html>busy</html>".getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/full") ? 503 : 200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// A 200 HTML page gives code -1, a 503 page gives -3, and a refused connection gives
			// -2 with a null page.
			assertEquals("-1 <html>busy</html>", error(base + "/page"));
			assertEquals("-3 <html>busy</html>", error(base + "/full"));
			assertEquals("-2 null", error("http://127.0.0.1:" + freePort() + "/closed"));
		} finally {
			// Stopping in finally frees the server even when an assertion fails.
			server.stop(0);
		}
	}

	/**
	 * Binds a loopback port chosen by the system and closes it on return, so a later connection to
	 * that port is expected to be refused.
	 */
	private static int freePort() throws Exception {
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Collects the callback outcome as "info" on success or "code html" on error; the one-element
	 * array lets the anonymous callback store it. The result stays null if neither callback fires
	 * within the 10000 ms given to Host.runUntil.
	 */
	private static String error(String url) {
		String[] result = new String[1];
		new StreamInfoTask(new StreamInfoTask.Callback() {
			public void onStreamInfo(StreamInfo streamInfo) {
				result[0] = "info";
			}

			public void onError(String html, int code) {
				result[0] = code + " " + html;
			}
		}).execute(url);
		Host.runUntil(() -> result[0] != null, 10000);
		return result[0];
	}
}
