/*
 * Drives the episode screen, AudioCacheService and the download, save, load and delete services
 * together under Robolectric, against a local HTTP server that returns the same 100000-byte body
 * for every path. Started services do not run by themselves: each test takes the started intent
 * from the application shadow and runs it, then polls the sent broadcasts and idles the main
 * looper so the screen's receivers update its status text, progress bar and menu. Paths under
 * /slow pause after each chunk until gate is released, so a download can be inspected halfway.
 */
package com.mivorio.dev137436.app382221;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Prefix shared by every action, broadcast and extra name used below.
	 */
	private static final String P = "com.mivorio.dev137436.app382221.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final byte[] audio = new byte[100000];
	/**
	 * Starts with no permits, so a /slow request waits after each chunk until a test releases one.
	 */
	private final Semaphore gate = new Semaphore(0);
	/**
	 * Counts requests, so a test can prove a download never reached the server.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private HttpServer server;
	private String base;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// Seed 1 gives the same bytes on each run; downloaded files are compared against them byte
		// for byte.
		new Random(1).nextBytes(audio);
		// Port 0 lets the system pick a free loopback port, which base reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			String path = ex.getRequestURI().getPath();
			// An .html path answers as text/html, which the downloader rejects; any other path
			// answers as audio/mpeg.
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			// The full length is declared up front, so the client knows the total before the body
			// arrives.
			ex.sendResponseHeaders(200, audio.length);
			try (OutputStream out = ex.getResponseBody()) {
				for (int i = 0; i < 3; i++) {
					// Three writes at offsets 0, 1000 and 2000 of 1000, 1000 and 98000 bytes
					// (100000 - 2000).
					out.write(audio, i * 1000, i < 2 ? 1000 : audio.length - 2000);
					out.flush();
					// The timeout keeps the handler from blocking forever when a test never
					// releases the gate.
					if (path.startsWith("/slow")) gate.tryAcquire(10, TimeUnit.SECONDS);
				}
			} catch (Exception e) {
				// the client stopped reading
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		newCacheService();
		// Robolectric makes binds to these actions fail, so the screen can only start the audio
		// service, and those start intents stay queued for next().
		shadowOf(app).declareActionUnbindable(P + "audio.action.START");
		shadowOf(app).declareActionUnbindable(P + "audio.action.PLAY");
	}

	@After
	public void tearDown() {
		// Enough permits for any /slow handler still waiting to finish before the server stops.
		gate.release(9);
		server.stop(0);
		// The current playlist is static, so it is cleared for the next test.
		Podcast8916_PlaylistManager.setCurrentPlaylist(null);
	}

	/** A fresh AudioCacheService, bound by the episode screen as the system would. */
	private void newCacheService() {
		// Only created; onBind is called directly and its binder registered below, so the screen's
		// bind for this intent receives this instance.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent bind = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cache.onBind(bind));
	}

	private Intent next(Class<? extends Service> cls) {
		Intent i;
		// Discards queued start intents for other services until one for cls comes up.
		do {
			i = shadowOf(app).getNextStartedService();
		} while (!i.getComponent().getClassName().equals(cls.getName()));
		return i;
	}

	/** Runs the next started service of that class; IntentServices work on their own thread. */
	private ServiceController<? extends Service> run(Class<? extends Service> cls) {
		return Robolectric.buildService(cls, next(cls)).create().startCommand(0, 1);
	}

	/** Waits until count broadcasts starting with action were sent, and delivers them. */
	private Intent await(String action, int count) throws InterruptedException {
		// Up to 500 rounds with 20 ms sleeps, about ten seconds, for background service threads to
		// broadcast.
		for (int t = 0; t < 500; t++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent found = null;
			int n = 0;
			// Iterates a copy because service threads may keep broadcasting while the list is
			// read.
			for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
				// found is the count-th match; with count 2 the second PROGRESS broadcast is
				// returned.
				if (i.getAction().startsWith(action) && ++n == count) found = i;
			}
			if (found != null) {
				// Gives late posts a moment, then delivers them before returning.
				Thread.sleep(30);
				shadowOf(Looper.getMainLooper()).idle();
				return found;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no " + action);
	}

	/** Opens the episode screen on one downloadable item; it binds the cache, which queues its file. */
	private ActivityController<Podcast8916_Episode> open(String url) {
		Playlist playlist = new Playlist("p", "Podcast");
		playlist.add(new AudioItem(url, "Episode", "About", AudioItem.TYPE_FILE));
		Podcast8916_PlaylistManager.setCurrentPlaylist(playlist);
		// Only broadcasts sent after the screen opens are counted by await.
		shadowOf(app).clearBroadcastIntents();
		ActivityController<Podcast8916_Episode> c = Robolectric.buildActivity(Podcast8916_Episode.class,
				new Intent(app, Podcast8916_Episode.class).putExtra("TRACK_INDEX", 0)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private static String status(Podcast8916_Episode a) {
		return ((TextView) a.findViewById(R.id.status_text)).getText().toString();
	}

	private static RoboMenu menu(Podcast8916_Episode a) {
		// A fresh menu run through create and prepare, so visibility reflects the screen's current
		// state.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static boolean shown(Podcast8916_Episode a, int id) {
		return menu(a).findItem(id).isVisible();
	}

	@Test
	public void downloadShowsProgressAndCancelStopsIt() throws Exception {
		String url = base + "slow.mp3";
		Podcast8916_Episode a = open(url).get();
		assertTrue(shown(a, R.id.download));
		assertFalse(shown(a, R.id.cancel_download));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.download));
		ServiceController<? extends Service> downloader = run(FileDownloader.class);

		// The first progress follows the first 1000-byte chunk; releasing the gate lets the second
		// through before the next progress is read.
		await(P + "FileDownloader.broadcast.PROGRESS", 1);
		gate.release();
		long done = await(P + "FileDownloader.broadcast.PROGRESS", 2).getLongExtra(P + "extra.PROGRESS_BYTES", 0);
		assertEquals(TimeFormatter.formatDownloadProgress(a, done, audio.length,
				a.getString(R.string.downloading_x_of_y_bytesize)), status(a));
		ProgressBar bar = a.findViewById(R.id.download_progress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar's maximum is 100000 / 1024 = 97 units.
		assertEquals(TimeFormatter.toProgressUnits(audio.length), bar.getMax());
		assertFalse(shown(a, R.id.download));
		assertTrue(shown(a, R.id.cancel_download));

		a.onOptionsItemSelected(new RoboMenuItem(R.id.cancel_download));
		// The cancel starts a second FileDownloader intent, delivered to the same service with
		// start id 2; the gate is then released so the blocked transfer returns, and the service's
		// own looper is idled to handle the cancel.
		downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
		gate.release();
		shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Cancelled", status(a));
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(url));
		// The partly written file is removed on cancel.
		assertFalse(new File(cache.getText(url)).exists());
		assertFalse(cache.isCached(url));
		assertTrue(shown(a, R.id.download));
	}

	@Test
	public void downloadAndPlayThenDelete() throws Exception {
		String url = base + "episode.mp3";
		Podcast8916_Episode a = open(url).get();
		a.onContextItemSelected(new RoboMenuItem(11));
		// The context action leads to a download and then a PLAY start for track 0.
		run(FileDownloader.class);
		await(P + "AudioCache.broadcast.DOWNLOADED", 1);
		File file = new File(cache.getText(url));
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
		assertTrue(cache.isCached(url));
		Intent play = next(AudioService.class);
		assertEquals(P + "audio.action.PLAY", play.getAction());
		assertEquals(0, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
		assertEquals("Playing", status(a));
		assertFalse(shown(a, R.id.download));

		a.onContextItemSelected(new RoboMenuItem(19));
		await(P + "AudioCache.broadcast.DELETED", 1);
		assertEquals("Deleted", status(a));
		assertFalse(file.exists());
		assertFalse(cache.isCached(url));
		assertTrue(shown(a, R.id.download));
	}

	@Test
	public void statusTextFollowsEachCacheStatus() throws Exception {
		String url = base + "episode.mp3";
		Podcast8916_Episode a = open(url).get();
		for (CacheItem.CacheStatus s : CacheItem.CacheStatus.values()) {
			cache.putWithStatus(url, s);
			shadowOf(Looper.getMainLooper()).idle();
			// STOPPED and READY leave the status text empty; every other status shows its
			// description.
			boolean blank = s == CacheItem.CacheStatus.STOPPED || s == CacheItem.CacheStatus.READY;
			assertEquals(blank ? "" : s.getDescription(a), status(a));
		}
		assertEquals("Queued", CacheItem.CacheStatus.QUEUED.getDescription(a));
	}

	@Test
	public void downloadedFileOutlivesTheScreen() throws Exception {
		String url = base + "episode.mp3";
		ActivityController<Podcast8916_Episode> c = open(url);
		c.get().onOptionsItemSelected(new RoboMenuItem(R.id.download));
		run(FileDownloader.class);
		await(P + "AudioCache.broadcast.DOWNLOADED", 1);
		assertEquals("Downloaded", status(c.get()));
		String path = cache.getText(url);
		// Stores 42000 ms as the resume point; it appears below as "0:42" (42000 / 1000 = 42
		// seconds) and is passed on as SEEK_TO.
		cache.putInt(url, 42000);
		// Stopping the screen starts AudioCacheSaver, which is run next.
		c.stop();
		run(AudioCacheSaver.class);
		await(P + "AudioCache.broadcast.SAVED", 1);

		// A new service starts with an empty map, so Download shows until AudioCacheLoader has
		// read the saved map back.
		newCacheService();
		Podcast8916_Episode a = open(url).get();
		RoboMenu menu = menu(a);
		assertTrue(menu.findItem(R.id.download).isVisible());
		run(AudioCacheLoader.class);
		await(P + "AudioCache.broadcast.LOADED", 1);
		assertTrue(cache.isCached(url));
		assertEquals(path, cache.getText(url));
		assertFalse(menu.findItem(R.id.download).isVisible());
		// The load shows the stored status and resume point, and Play continues from there
		assertEquals("Downloaded", status(a));
		assertEquals("0:42", ((TextView) a.findViewById(R.id.time_current)).getText().toString());
		a.findViewById(R.id.play).performClick();
		assertEquals(42000, next(AudioService.class).getIntExtra(P + "extra.SEEK_TO", -1));

		assertTrue(menu.findItem(R.id.delete).isVisible());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
		await(P + "AudioCache.broadcast.DELETED", 1);
		assertFalse(new File(path).exists());
	}

	@Test
	public void failedDeleteIsShown() throws Exception {
		String url = base + "episode.mp3";
		File dir = new File(app.getFilesDir(), "dir");
		new File(dir, "child").mkdirs();
		// A directory holding a child cannot be removed by File.delete, so the delete fails with
		// ERROR and the entry stays cached.
		cache.putString(url, dir.getPath());
		cache.putBoolean(url, true);
		Podcast8916_Episode a = open(url).get();
		a.onContextItemSelected(new RoboMenuItem(19));
		await(P + "AudioCache.broadcast.ERROR", 1);
		assertEquals(a.getString(R.string.error_message, a.getString(R.string.unable_to_delete_file, dir.getPath())), status(a));
		assertTrue(cache.isCached(url));
	}

	@Test
	public void queueFileSavesTheCurrentFileBeforeLoadingAnother() throws Exception {
		// Saving then loading a.dat makes it the service's current file.
		cache.startSaving("a.dat");
		run(AudioCacheSaver.class);
		await(P + "AudioCache.broadcast.SAVED", 1);
		cache.queueFile("a.dat");
		run(AudioCacheLoader.class);
		await(P + "AudioCache.broadcast.LOADED", 1);

		cache.putBoolean(base + "x.mp3", true);
		// Queueing another file first starts only a saver for a.dat; the loader for b.dat is
		// started after SAVED.
		cache.queueFile("b.dat");
		Intent save = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertEquals("a.dat", save.getStringExtra(P + "extra.FILENAME"));
		assertNull(shadowOf(app).peekNextStartedService());
		Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1);
		await(P + "AudioCache.broadcast.SAVED", 2);
		Intent load = next(AudioCacheLoader.class);
		assertEquals("b.dat", load.getStringExtra(P + "extra.FILENAME"));
		Robolectric.buildService(AudioCacheLoader.class, load).create().startCommand(0, 1);
		// b.dat was never saved, so loading it fails and the in-memory entry survives.
		await(P + "AudioCache.broadcast.ERROR", 1);
		assertTrue(cache.isCached(base + "x.mp3"));
	}

	@Test
	public void downloaderRejectsHtmlAndKeepsAnExistingFile() throws Exception {
		String url = base + "page.html";
		Podcast8916_Episode a = open(url).get();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.download));
		run(FileDownloader.class);
		await(P + "AudioCache.broadcast.ERROR", 1);
		assertEquals("Error: Unacceptable content-type.", status(a));
		assertFalse(new File(cache.getText(url)).exists());

		File file = new File(app.getFilesDir(), "kept.mp3");
		Files.write(file.toPath(), new byte[] {1, 2});
		// OVERWRITE false with an existing file: DOWNLOADED is reported with its path, the bytes
		// stay {1, 2}, and the single hit is the earlier html request.
		Intent i = new Intent(app, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", base + "kept.mp3")
				.putExtra(P + "extra.TO_PATH", file.getPath())
				.putExtra(P + "extra.OVERWRITE", false);
		Robolectric.buildService(FileDownloader.class, i).create().startCommand(0, 1);
		assertEquals(file.getAbsolutePath(), await(P + "FileDownloader.broadcast.DOWNLOADED", 1)
				.getStringExtra(P + "extra.TO_PATH"));
		assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(file.toPath()));
		assertEquals(1, hits.get());
	}

	@Test
	public void offlineNeitherDownloadsNorDeletes() throws Exception {
		String url = base + "episode.mp3";
		File file = new File(app.getFilesDir(), "episode.mp3");
		Files.write(file.toPath(), audio);
		cache.putString(url, file.getPath());
		cache.putBoolean(url, true);
		// With no active network, download and delete both return false and start no service.
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(cache.download(url, true, false));
		assertFalse(cache.deleteCachedFile(url));
		assertNull(shadowOf(app).peekNextStartedService());
		assertTrue(file.exists());
		assertEquals(CacheItem.CacheStatus.NONE, cache.getStatus(url));
	}

	@Test
	public void cacheMapParcelsAndNamesNewFiles() throws Exception {
		AudioCacheMap map = new AudioCacheMap();
		String url = base + "episode.mp3";
		// The new path is the url's file name in the download folder.
		map.putString(url, map.newFilePath(url));
		map.putIntWithStatus(url, 4200, CacheItem.CacheStatus.PAUSED);
		map.putBoolean(url, true);
		map.putWithStatus(base + "other.mp3", CacheItem.CacheStatus.ERROR);
		Parcel parcel = Parcel.obtain();
		// Round trip through a Parcel; every text, int, cached flag and status must come back.
		map.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		assertEquals(new File(map.getDownloadFolder(), "episode.mp3").getPath(), copy.getText(url));
		assertEquals(4200, copy.getInt(url));
		assertTrue(copy.isCached(url));
		assertEquals(CacheItem.CacheStatus.PAUSED, copy.getStatus(url));
		assertEquals(CacheItem.CacheStatus.ERROR, copy.getStatus(base + "other.mp3"));
		assertFalse(copy.isCached(base + "other.mp3"));

		String taken = "http://127.0.0.2/episode.mp3";
		// A different url with the same file name gets "-1" added, since the map already holds
		// episode.mp3.
		assertEquals(new File(map.getDownloadFolder(), "episode-1.mp3").getPath(), map.newFilePath(taken));
	}
}
