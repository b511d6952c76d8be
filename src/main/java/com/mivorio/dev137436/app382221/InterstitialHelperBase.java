/*
 * Links a caller's pending action to when an interstitial is shown, paused or stopped, with the
 * subclass's getState choosing the moment. Static members share playback state across all
 * instances. A single receiver listens for STATE_CHANGED broadcasts and, while awaitingItem is
 * set, records the item reported when playback pauses. Every path that may run the action also
 * calls PreferenceSaver.save.
 */
package com.mivorio.dev137436.app382221;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	private static AudioServiceReceiver receiver;
	static boolean showing;
	static AudioItem currentItem;
	static boolean awaitingItem;
	static Context appContext;
	private Runnable pendingAction;

	boolean enabled = true;

	/**
	 * Does nothing if a receiver is already registered, so repeated calls never register it twice.
	 */
	static void registerReceiver(Context context) {
		if (receiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev137436.app382221.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * The error from unregistering an unregistered receiver is only logged. The field is cleared
	 * either way, so a later register call works again.
	 */
	static void unregisterReceiver(Context context) {
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			receiver = null;
		}
	}

	/**
	 * Cleared after running, so the action runs at most once even though several lifecycle points
	 * try.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected void onHidden() {
	}

	protected abstract boolean canShow(Activity activity);

	/**
	 * With RUN_BEFORE_SHOW the action runs first, and the second attempt finds nothing left. If
	 * nothing is shown, it runs at once whatever the state. With RUN_ON_PAUSE and a shown
	 * interstitial, it waits for onPause.
	 */
	public final boolean show(Activity activity, Runnable action) {
		pendingAction = action;
		if (getState() == InterstitialState.RUN_BEFORE_SHOW) {
			// The pending action runs before the interstitial is shown.
			runPendingAction();
			PreferenceSaver.save();
		}
		boolean shown = tryShow(activity);
		if (!shown || getState() == InterstitialState.RUN_AFTER_SHOW) {
			// Nothing was shown, or the action runs right after showing.
			runPendingAction();
			PreferenceSaver.save();
		}
		return shown;
	}

	protected abstract boolean tryShow(Activity activity);

	protected abstract void load();

	protected abstract boolean isLoaded();

	protected abstract int getState();

	protected final void onPause() {
		// RUN_ON_STOP states also run here, so such an action runs at the pause, before the stop.
		if (getState() == InterstitialState.RUN_ON_PAUSE
				|| getState() == InterstitialState.RUN_ON_STOP) {
			runPendingAction();
		}
		PreferenceSaver.save();
	}

	protected final void onStop() {
		if (getState() == InterstitialState.RUN_ON_STOP) {
			runPendingAction();
		}
		PreferenceSaver.save();
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("com.mivorio.dev137436.app382221.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent
							.getStringExtra("com.mivorio.dev137436.app382221.extra.STATE");
					// Enum valueOf throws if the STATE extra is missing or names no PlaybackState
					// constant.
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Paused:
						if (awaitingItem) {
							currentItem = intent
									.getParcelableExtra("com.mivorio.dev137436.app382221.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
