/*
 * Downloads one requested URI at a time on the IntentService worker thread and reports each stage
 * through broadcasts that carry the source URI. onHandleIntent reads the request extras and calls
 * downloadFile, then uses the shared cancelled flag and the returned file to choose between a
 * cancelled and a downloaded broadcast. A cancel action is caught in onStartCommand on the main
 * thread, where it sets the volatile flags that the worker and the ProgressReporter read.
 * NetworkUtils pushes progress into ProgressReporter, which answers each callback with its
 * cancelled flag.
 */
package com.mivorio.dev137436.app382221;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Written by the worker in onHandleIntent and read on the main thread when a cancel arrives,
	 * so it is volatile.
	 */
	private volatile String currentUri;
	/**
	 * Set by onDestroy or by a matching cancel. onHandleIntent checks it after downloadFile
	 * returns, and a set flag takes priority over a successful result.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced for each download, so the cancel paths can flag the transfer that is running now.
	 */
	ProgressReporter reporter;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns null when either argument is null, or after an IOException has been broadcast as an
	 * error. Throws IllegalArgumentException when toPath is a directory and no filename can be
	 * guessed from the URI.
	 */
	private File downloadFile(String fromUri, String toPath,
			String acceptHeader, Collection<String> unacceptableMimeTypes,
			boolean overwrite) {
		if (fromUri == null || toPath == null) {
			return null;
		}
		// toPath might be a full filename or a directory. If it's the latter,
		// we need to guess the proper name.
		File file = new File(toPath);
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename != null) {
				file = new File(file, filename);
			} else {
				throw new IllegalArgumentException(
						getString(R.string.unable_to_determine_filename));
			}
		}
		// An existing file is returned untouched with no network work and no DOWNLOADING
		// broadcast, so listeners then see only DOWNLOADED.
		if (!overwrite && file.exists()) {
			return file;
		}
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Without reference counting, the single release in the finally block frees the
				// lock however many times it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException uoe) {
					uoe.printStackTrace();
				}
			}
			String localfile = file.getAbsolutePath();
			// Broadcast that we've started
			Intent i = new Intent();
			// The destination's absolute path is sent before any bytes arrive, so listeners know
			// where the file will land.
			i.setAction("com.mivorio.dev137436.app382221.FileDownloader.broadcast.DOWNLOADING");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev137436.app382221.extra.FROM_URI", fromUri);
			i.putExtra("com.mivorio.dev137436.app382221.extra.TO_PATH", localfile);
			sendBroadcast(i);
			// Now perform the actual download
			reporter = new ProgressReporter(fromUri);
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection conn = NetworkUtils.openConnection(fromUri,
					acceptHeader, null, 30000, 60000);
			if (conn != null) {
				// FileNotFoundException is an IOException, so a rejected content type ends in the
				// catch below: an ERROR broadcast and a null result.
				if (unacceptableMimeTypes != null
						&& NetworkUtils.hasContentTypeIn(conn, unacceptableMimeTypes)) {
					conn.disconnect();
					throw new FileNotFoundException(
							"Unacceptable content-type.");
				}
				NetworkUtils.downloadToFile(conn, file, reporter);
			}
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage());
			return null;
		} finally {
			// Runs on every exit from the try block, so the lock is released after success, after
			// an IOException and after the IllegalArgumentException.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return file;
	}

	private void broadcastCancelled(String uri) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev137436.app382221.FileDownloader.broadcast.CANCELLED");
		i.putExtra("com.mivorio.dev137436.app382221.extra.FROM_URI", uri);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(i);
	}

	private void broadcastError(String uri, String error) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev137436.app382221.FileDownloader.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev137436.app382221.extra.FROM_URI", uri);
		i.putExtra("com.mivorio.dev137436.app382221.extra.ERROR_MESSAGE", error);
		sendBroadcast(i);
	}

	/**
	 * Flags both the service and the running reporter, so a transfer on the worker stops at its
	 * next progress callback.
	 */
	@Override
	public void onDestroy() {
		cancelled = true;
		if (reporter != null) {
			reporter.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * When no overwrite extra is given, it defaults to true. If the URI or the path is missing,
	 * the ERROR broadcast may carry a null URI.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		currentUri = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.TO_PATH");
		String acceptHeader = intent
				.getStringExtra("com.mivorio.dev137436.app382221.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableTypes = intent
				.getStringArrayListExtra("com.mivorio.dev137436.app382221.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app382221.extra.OVERWRITE",
				true);
		if (currentUri != null && toPath != null) {
			File result = downloadFile(currentUri, toPath, acceptHeader,
					unacceptableTypes, overwrite);
			if (cancelled) {
				broadcastCancelled(currentUri);
			} else if (result != null) {
				boolean autoPlay = intent
						.getBooleanExtra("com.mivorio.dev137436.app382221.extra.AUTOPLAY", false);
				// Broadcast that we have completed download
				String uri = currentUri;
				String localfile = result.getAbsolutePath();
				Intent i = new Intent();
				i.setAction("com.mivorio.dev137436.app382221.FileDownloader.broadcast.DOWNLOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev137436.app382221.extra.FROM_URI", uri);
				i.putExtra("com.mivorio.dev137436.app382221.extra.TO_PATH", localfile);
				i.putExtra("com.mivorio.dev137436.app382221.extra.AUTOPLAY", autoPlay);
				sendBroadcast(i);
			}
		} else {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// A cancel returns without calling super, so it is never queued for onHandleIntent,
			// even when it matches nothing.
			if (action != null
					&& action
							.equals("com.mivorio.dev137436.app382221.FileDownloader.action.CANCEL")) {
				String uri = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.FROM_URI");
				// A cancel without a URI cancels whatever is downloading.
				if (uri == null || (uri.length() > 0 && uri.equals(currentUri))) {
					// With "a" downloading, a cancel for "b" or for an empty URI leaves the
					// download running, while a cancel for "a" or with no URI stops it.
					cancelled = true;
					if (reporter != null) {
						reporter.cancelled = true;
					}
					broadcastCancelled(currentUri);
					stopSelf();
				}
				return START_NOT_STICKY;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Created for each download and bound to its URI. It turns progress callbacks into PROGRESS
	 * broadcasts.
	 */
	private final class ProgressReporter implements
			NetworkUtils.ProgressListener {

		private String uri;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressReporter(String uri) {
			this.uri = uri;
		}

		// Returns true when the download should stop.
		@Override
		public final boolean onProgress(long totalDownloaded) {
			// Once cancelled, it sends no more progress broadcasts.
			if (!cancelled) {
				Intent i = new Intent();
				i.setAction("com.mivorio.dev137436.app382221.FileDownloader.broadcast.PROGRESS");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev137436.app382221.extra.FROM_URI", uri);
				i.putExtra("com.mivorio.dev137436.app382221.extra.PROGRESS_BYTES", totalDownloaded);
				i.putExtra("com.mivorio.dev137436.app382221.extra.TOTAL_BYTES", totalBytes);
				FileDownloader.this.sendBroadcast(i);
			}
			return cancelled;
		}

		@Override
		public final void addBytes(long addBytes) {
			// Keeps a running sum, so calls with 1000 and then 500 make TOTAL_BYTES 1500.
			totalBytes += addBytes;
		}
	}
}
