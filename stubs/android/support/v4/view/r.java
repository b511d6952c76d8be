// Stand-in for the support library's ViewCompat under its ProGuard name android.support.v4.view.r:
// c(View) asks for the window insets to be dispatched again (framework View.requestApplyInsets).
package android.support.v4.view;

import android.view.View;

public final class r {

	public static void c(View view) {
		view.requestApplyInsets();
	}
}
