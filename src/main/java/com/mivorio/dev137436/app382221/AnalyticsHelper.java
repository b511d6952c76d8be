package com.mivorio.dev137436.app382221;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsHelper {

    /**
     * Does nothing unless a.a() reports true; a null or empty activityType is left out of the
     * params rather than sent blank.
     */
    public static void trackPageView(final String activityType) {
            if (a.a()) {
                final Map<String, String> params = new HashMap<String, String>();
                params.put("package_name", "com.mivorio.dev137436.app382221");
                if (activityType != null && !activityType.equals("")) {
                    params.put("activity_type", activityType);
                }
                a.a("page_view", params);
          }

    }

    public static boolean isTrackingEnabled() {
        return a.a();
    }

    /**
     * Only calls a.b() when a.a() is true, so calling this with tracking off is a no-op.
     */
    public static void endSession() {
        if (a.a()) {
            a.b();
        }
    }

    /**
     * Sends only package_name, guarded by the same a.a() check as page views.
     */
    public static void trackBannerAd() {
            if (a.a()) {
                final Map<String, String> params = new HashMap<String, String>();
                params.put("package_name", "com.mivorio.dev137436.app382221");
                a.a("banner_ad", params);
          }
    }

}
