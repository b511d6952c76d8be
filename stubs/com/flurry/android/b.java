// Stand-in for Flurry's session listener under its ProGuard name com.flurry.android.b:
// a() is called when an analytics session starts.
package com.flurry.android;

public interface b {

	void a();
}
