// Stand-in for the app's interstitial ad service: a subclass of InterstitialHelperBase that never
// shows an ad (canShow and tryShow are false, nothing loads), so InterstitialHelperBase runs the
// caller's action at once; getState is the action timing given to the constructor.
package com.mivorio.dev137436.app382221;

import android.app.Activity;
import android.content.Context;

public class InterstitialHelper extends InterstitialHelperBase {

	private final int state;

	/**
	 * @param state one of the InterstitialState constants
	 */
	public InterstitialHelper(Context context, int state) {
		appContext = context.getApplicationContext();
		this.state = state;
	}

	@Override
	protected boolean canShow(Activity activity) {
		return false;
	}

	@Override
	protected boolean tryShow(Activity activity) {
		return false;
	}

	@Override
	protected void load() {
	}

	@Override
	protected boolean isLoaded() {
		return false;
	}

	@Override
	protected int getState() {
		return state;
	}
}
