/*
 * Checks when InterstitialHelper runs the action given to show, relative to show, onStop and
 * onPause, for each run-state constant. It also checks that the shared receiver keeps only the
 * item from the first pause broadcast. timeline overrides tryShow to report an ad as shown and
 * records the run count at four moments into a four-digit string.
 */
package com.mivorio.dev137436.app382221;

import static com.mivorio.dev137436.app382221.InterstitialState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private int runs;
	/**
	 * Counts runs of the action; both timeline and the no-ad case reset it to zero.
	 */
	private final Runnable action = () -> runs++;

	/** Runs at showing, after show, after onStop, after onPause, for an ad that is shown. */
	private String timeline(int state) {
		StringBuilder b = new StringBuilder();
		runs = 0;
		InterstitialHelper helper = new InterstitialHelper(app, state) {
			@Override
			protected boolean tryShow(Activity activity) {
				b.append(runs);
				return true;
			}
		};
		// The null activity is never used, because the overridden tryShow ignores it.
		helper.show(null, action);
		b.append(runs);
		helper.onStop();
		b.append(runs);
		helper.onPause();
		return b.append(runs).toString();
	}

	@Test
	public void actionRunsOnceWhenGetStateSays() {
		// One digit per moment: at showing, after show, after onStop, after onPause. For example
		// "0001" for RUN_ON_PAUSE means the action ran only at onPause, even though onStop came
		// first.
		assertEquals("1111", timeline(RUN_BEFORE_SHOW));
		assertEquals("0111", timeline(RUN_AFTER_SHOW));
		assertEquals("0001", timeline(RUN_ON_PAUSE));
		assertEquals("0011", timeline(RUN_ON_STOP));
		runs = 0;
		// Without the override, show is expected to fail, and the action must still run exactly
		// once across onPause and onStop, not twice.
		InterstitialHelper noAd = new InterstitialHelper(app, RUN_ON_STOP);
		assertFalse(noAd.show(null, action));
		noAd.onPause();
		noAd.onStop();
		assertEquals(1, runs);
	}

	private void sendState(String state, String url) {
		app.sendBroadcast(new Intent("com.mivorio.dev137436.app382221.broadcast.STATE_CHANGED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.mivorio.dev137436.app382221.extra.STATE", state)
				.putExtra("com.mivorio.dev137436.app382221.extra.CURRENT_ITEM",
						new AudioItem(url, "t", "d", 0)));
	}

	@Test
	public void receiverKeepsItemOfFirstPause() {
		// The receiver and its fields are static and shared by all helpers; setting awaitingItem
		// arms it to capture one item.
		InterstitialHelperBase.registerReceiver(app);
		InterstitialHelperBase.awaitingItem = true;
		sendState("Playing", "a");
		sendState("Paused", "b");
		sendState("Paused", "c");
		// Broadcasts are delivered on the main looper, so it is idled before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		InterstitialHelperBase.unregisterReceiver(app);
		// The Playing broadcast is ignored, the first Paused one gives "b", and "c" is dropped
		// because awaitingItem is false by then.
		assertEquals("b", InterstitialHelperBase.currentItem.url);
		assertFalse(InterstitialHelperBase.awaitingItem);
	}
}
