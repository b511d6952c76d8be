package com.mivorio.dev137436.app382221;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP helpers: opening a connection, checking its media type and downloading the body to a file.
 */
public final class NetworkUtils {

	/**
	 * Told the size once it is known and the bytes so far after each chunk; onProgress returns
	 * true to stop the download.
	 */
	public interface ProgressListener {
		boolean onProgress(long totalDownloaded);
		/**
		 * Given the Content-Length once, and only when it is known and positive.
		 */
		void addBytes(long addBytes);
	}

	private NetworkUtils() {
	}

	/**
	 * Opens (without connecting) an HTTP connection with the given Accept and User-Agent headers
	 * (none when null) and timeouts in ms; null when the url is not an HTTP(S) url.
	 */
	public static HttpURLConnection openConnection(String url, String accept, String userAgent,
			int connectTimeout, int readTimeout) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		// Non-HTTP schemes such as file: give null. HttpsURLConnection is a subclass, so https
		// passes.
		if (!(connection instanceof HttpURLConnection)) return null;
		HttpURLConnection conn = (HttpURLConnection) connection;
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		// Headers must be set before the connection is made. Setting them afterwards throws
		// IllegalStateException.
		if (accept != null) conn.setRequestProperty("Accept", accept);
		if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
		return conn;
	}

	/**
	 * True when the response's media type (parameters left out) is one of the given types.
	 */
	public static boolean hasContentTypeIn(HttpURLConnection conn, Collection<String> types) {
		String contentType = conn.getContentType();
		if (contentType == null) return false;
		// Parameters after ';' are dropped: "audio/mpeg; charset=x" becomes "audio/mpeg". The
		// comparison ignores case.
		String mediaType = contentType.split(";")[0].trim();
		for (String type : types) {
			if (mediaType.equalsIgnoreCase(type)) return true;
		}
		return false;
	}

	/**
	 * Writes the response body to the file. A response other than 2xx throws; a file left
	 * incomplete, by an error or by the listener stopping, is deleted.
	 */
	public static void downloadToFile(HttpURLConnection conn, File file, ProgressListener listener)
			throws IOException {
		try {
			int code = conn.getResponseCode();
			// Accepts 200 to 299. An unreadable response gives -1, which also throws, since -1 /
			// 100 is 0.
			if (code / 100 != 2) throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
			// -1 when the size is unknown, so the listener then never gets addBytes.
			long length = conn.getContentLength();
			if (length > 0 && listener != null) listener.addBytes(length);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			boolean complete = false;
			try {
				byte[] buffer = new byte[8192];
				long total = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					total += count;
					// Returning here leaves complete false, so the finally below deletes the
					// partial file.
					if (listener != null && listener.onProgress(total)) return;
				}
				complete = true;
			} finally {
				out.close();
				in.close();
				if (!complete) file.delete();
			}
		} finally {
			// Runs on every path, including the non-2xx throw.
			conn.disconnect();
		}
	}
}
