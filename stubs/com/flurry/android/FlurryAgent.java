// Stand-in for the Flurry analytics agent. It sends nothing anywhere: the session flag, the
// properties and the events it is told are kept in memory (the static fields below) where a run or
// a test can read them.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {

	/** Logged events, each as its name, a space and its parameters in key order. */
	public static final List<String> events = new ArrayList<String>();
	public static final Map<String, String> properties = new HashMap<String, String>();
	private static boolean sessionRunning;

	/** Starts a session unless one is running; the listener hears of each new session. */
	public static synchronized void onStartSession(Context context, FlurryAgentListener listener) {
		if (!sessionRunning) {
			sessionRunning = true;
			if (listener != null) {
				listener.onSessionStarted();
			}
		}
	}

	public static synchronized boolean isSessionActive() {
		return sessionRunning;
	}

	public static synchronized void addSessionProperty(String key, String value) {
		properties.put(key, value);
	}

	public static synchronized void logEvent(String event, Map<String, String> params) {
		events.add(event + " " + new TreeMap<String, String>(params));
	}

	/** Ends the session. */
	public static synchronized void onEndSession() {
		sessionRunning = false;
	}
}
