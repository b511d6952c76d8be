/*
 * Checks that the market-link classes start a view intent for the app's own store listing: the
 * store scheme when an activity answers it, otherwise the web page. nextStarted returns the data
 * of the next activity started on the application.
 */
package com.mivorio.dev137436.app382221;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MarketLinksTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private String nextStarted() {
		return shadowOf(app).getNextStartedActivity().getDataString();
	}

	@Test
	public void opensStoreAppWhenOneAnswers() {
		ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// Registers an activity with a filter for VIEW, DEFAULT and the market scheme, so a market
		// intent resolves to it.
		pm.addActivityIfNotPresent(store);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		pm.addIntentFilterForActivity(store, filter);
		new Market41427().runIntent(app);
		assertEquals("market://details?id=com.mivorio.dev137436.app382221", nextStarted());
	}

	@Test
	public void opensWebPageWithoutStoreApp() {
		// No store activity is registered in this test, so the web address is expected.
		new Market207265().runIntent(app);
		assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app382221",
				nextStarted());
	}
}
