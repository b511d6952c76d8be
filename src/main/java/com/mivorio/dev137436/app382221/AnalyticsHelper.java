package com.mivorio.dev137436.app382221;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsHelper {

    /**
     * Does nothing unless a session is active; a null or empty activityType is left out of the
     * params rather than sent blank.
     */
    public static void trackPageView(final String activityType) {
            if (FlurryAgent.isSessionActive()) {
                final Map<String, String> params = new HashMap<String, String>();
                params.put("package_name", "com.mivorio.dev137436.app382221");
                if (activityType != null && !activityType.equals("")) {
                    params.put("activity_type", activityType);
                }
                FlurryAgent.logEvent("page_view", params);
          }

    }

    public static boolean isTrackingEnabled() {
        return FlurryAgent.isSessionActive();
    }

    /**
     * Ends only an active session, so calling this with tracking off is a no-op.
     */
    public static void endSession() {
        if (FlurryAgent.isSessionActive()) {
            FlurryAgent.onEndSession();
        }
    }

    /**
     * Sends only package_name, guarded by the same isSessionActive() check as page views.
     */
    public static void trackBannerAd() {
            if (FlurryAgent.isSessionActive()) {
                final Map<String, String> params = new HashMap<String, String>();
                params.put("package_name", "com.mivorio.dev137436.app382221");
                FlurryAgent.logEvent("banner_ad", params);
          }
    }

    /**
     * On callback, sets package_name on its own and also sends an app_launch event carrying it.
     */
    static final class SessionListener implements FlurryAgentListener {
        @Override
        public final void onSessionStarted() {
            FlurryAgent.addSessionProperty("package_name", "com.mivorio.dev137436.app382221");
            final Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.mivorio.dev137436.app382221");
            FlurryAgent.logEvent("app_launch", params);
        }
    }

}
