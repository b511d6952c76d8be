// Stand-in for Flurry's session listener: onSessionStarted() is called when an analytics session
// starts.
package com.flurry.android;

public interface FlurryAgentListener {

	void onSessionStarted();
}
