package com.mivorio.dev137436.app382221;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.flurry.android.a;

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
		a.b();
		a.events.clear();
		a.properties.clear();
		Robolectric.buildActivity(Screen.class).setup();
		AnalyticsHelper.trackPageView("episode");
		AnalyticsHelper.trackBannerAd();
		String pkg = "package_name=com.mivorio.dev137436.app382221";
		assertEquals(pkg.substring(13), a.properties.get("package_name"));
		assertEquals(Arrays.asList("app_launch {" + pkg + "}", "page_view {" + pkg + "}",
				"page_view {activity_type=episode, " + pkg + "}", "banner_ad {" + pkg + "}"), a.events);
		AnalyticsHelper.endSession();
		assertFalse(AnalyticsHelper.isTrackingEnabled());
		AnalyticsHelper.trackPageView("episode");
		AnalyticsHelper.trackBannerAd();
		assertEquals(4, a.events.size());
	}
}
