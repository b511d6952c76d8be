// Stand-in for the Flurry analytics agent under its ProGuard name com.flurry.android.a. It sends
// nothing anywhere: the session flag, the properties and the events it is told are kept in memory
// (the static fields below) where a run or a test can read them.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class a {

	/** Logged events, each as its name, a space and its parameters in key order. */
	public static final List<String> events = new ArrayList<String>();
	public static final Map<String, String> properties = new HashMap<String, String>();
	private static boolean sessionRunning;

	/** Starts a session unless one is running; the listener hears of each new session. */
	public static synchronized void a(Context context, b listener) {
		if (!sessionRunning) {
			sessionRunning = true;
			if (listener != null) {
				listener.a();
			}
		}
	}

	public static synchronized boolean a() {
		return sessionRunning;
	}

	public static synchronized void a(String key, String value) {
		properties.put(key, value);
	}

	public static synchronized void a(String event, Map<String, String> params) {
		events.add(event + " " + new TreeMap<String, String>(params));
	}

	/** Ends the session. */
	public static synchronized void b() {
		sessionRunning = false;
	}
}
