package com.mivorio.dev137436.app382221;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * On callback, sets package_name on its own and also sends an app_launch event carrying it.
 */
final class AnalyticsHelper$1 implements com.flurry.android.FlurryAgentListener {
    @Override
    public final void onSessionStarted() {
        FlurryAgent.addSessionProperty("package_name", "com.mivorio.dev137436.app382221");
        final Map<String, String> params = new HashMap<String, String>();
        params.put("package_name", "com.mivorio.dev137436.app382221");
        FlurryAgent.logEvent("app_launch", params);
    }
}
