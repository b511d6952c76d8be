// Stand-in for the app's ad service (banner ads): it shows no third-party ad. The banner area
// given to setupAd is emptied and hidden, so the screen lays out as if no ad were there.
package com.mivorio.dev137436.app382221;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

	private AdManager() {
	}

	public static void setupAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	/** No ad is loaded, so there is nothing to pause or release. */
	public static void onActivityStop(Activity activity) {
	}
}
