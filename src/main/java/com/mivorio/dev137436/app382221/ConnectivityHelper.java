package com.mivorio.dev137436.app382221;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks that need no Context from the caller.
 */
public final class ConnectivityHelper {

	private ConnectivityHelper() {
	}

	/**
	 * True when the active network is connected. The ConnectivityManager comes from the process's
	 * Application, which the framework's ActivityThread holds; without one the answer is false.
	 */
	public static boolean isConnected() {
		Context context;
		try {
			// The application is looked up by reflection. Any reflection failure counts as not
			// connected rather than an error.
			context = (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			return false;
		}
		// A null application, service or active network also gives false.
		ConnectivityManager cm = context == null ? null
				: (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isExternalStorageAvailable() {
		// MEDIA_MOUNTED means mounted for read and write. MEDIA_MOUNTED_READ_ONLY and every other
		// state count as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
