/*
 * Checks that analytics events reach FlurryAgent's recorded list while a session runs and stop
 * after endSession. Launching Screen logs app_launch and a plain page_view, two tracking calls add
 * two more events, and every event carries package_name.
 */
package com.mivorio.dev137436.app382221;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	public static class Screen extends MivorioActivity {
	}

	@Test
	public void screenSessionIsRecordedOnlyWhileRunning() {
		// Ends any earlier session and empties the recorded lists so only this test's events are
		// counted.
		FlurryAgent.onEndSession();
		FlurryAgent.events.clear();
		FlurryAgent.properties.clear();
		Robolectric.buildActivity(Screen.class).setup();
		AnalyticsHelper.trackPageView("episode");
		AnalyticsHelper.trackBannerAd();
		String pkg = "package_name=com.mivorio.dev137436.app382221";
		// "package_name=" is 13 characters, so substring(13) leaves the bare package name stored
		// as the property value.
		assertEquals(pkg.substring(13), FlurryAgent.properties.get("package_name"));
		assertEquals(Arrays.asList("app_launch {" + pkg + "}", "page_view {" + pkg + "}",
				"page_view {activity_type=episode, " + pkg + "}", "banner_ad {" + pkg + "}"),
				FlurryAgent.events);
		AnalyticsHelper.endSession();
		assertFalse(AnalyticsHelper.isTrackingEnabled());
		AnalyticsHelper.trackPageView("episode");
		AnalyticsHelper.trackBannerAd();
		// Still four: both calls after endSession recorded nothing.
		assertEquals(4, FlurryAgent.events.size());
	}
}
