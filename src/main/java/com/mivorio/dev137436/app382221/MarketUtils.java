package com.mivorio.dev137436.app382221;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links: which store this build is published in, and opening a store page in the store app
 * or, when none answers, on the web.
 */
final class MarketUtils {

	/** Build setting: the build is published in the Amazon store. */
	static final boolean AMAZON_STORE = false;
	/** Build setting: address of another store that the profile link is appended to ("": none). */
	static final String ALTERNATE_STORE_URL = "";

	private MarketUtils() {
	}

	static boolean isAmazonStore() {
		return AMAZON_STORE;
	}

	static boolean isAlternateStore() {
		// Any non-empty ALTERNATE_STORE_URL turns the alternate store on.
		return ALTERNATE_STORE_URL.length() > 0;
	}

	static String getAlternateStoreUrl(Context context, String profileLink) {
		// Plain concatenation: the profile link, e.g. "details?id=a.b", is appended to the base
		// address unchanged.
		return isAlternateStore() ? ALTERNATE_STORE_URL + profileLink : "";
	}

	/**
	 * The app id (package name) of a "details?id=..." link; "" for any other link.
	 */
	static String extractAppId(String profileLink) {
		// Only links that begin exactly with "details?" carry an app id.
		if (!profileLink.startsWith("details?")) {
			return "";
		}
		// Read as a market: URI to get the id query parameter. "details?id=com.example.app&hl=en"
		// gives "com.example.app", and a link without id gives "".
		String appId = Uri.parse("market://" + profileLink).getQueryParameter("id");
		return appId == null ? "" : appId;
	}

	/**
	 * Opens appUrl, or webUrl when no app answers appUrl; a toast tells when neither opens.
	 */
	static void openLink(Context context, String appUrl, String webUrl) {
		try {
			Intent intent = viewIntent(context, appUrl);
			// Checks first for an app that handles the link. The catch covers one that goes away
			// between the check and the start.
			if (intent.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(intent);
				return;
			}
		} catch (ActivityNotFoundException e) {
			// Falls back to the web address.
		}
		// Reached when no app answered appUrl or its start failed.
		try {
			context.startActivity(viewIntent(context, webUrl));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
	}

	private static Intent viewIntent(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// A non-Activity context has no task to start into. Without FLAG_ACTIVITY_NEW_TASK,
		// startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
