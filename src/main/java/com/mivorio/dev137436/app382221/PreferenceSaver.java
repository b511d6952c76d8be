package com.mivorio.dev137436.app382221;

import android.content.Context;

/**
 * Saves InterstitialHelperBase's process-wide flags (an interstitial is showing, a paused item is
 * awaited) to the app's preferences whenever an action has run or the screen pauses or stops.
 * Nothing is saved before a helper has set the application context.
 */
final class PreferenceSaver {

	static final String PREFERENCES = "interstitial";

	private PreferenceSaver() {
	}

	static void save() {
		Context context = InterstitialHelperBase.appContext;
		if (context != null) {
			// apply() writes in the background and returns at once; both flags go in one edit, so
			// they are stored together or not at all.
			context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
					.putBoolean("showing", InterstitialHelperBase.showing)
					.putBoolean("awaitingItem", InterstitialHelperBase.awaitingItem)
					.apply();
		}
	}
}
