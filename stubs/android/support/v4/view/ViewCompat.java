// Stand-in for the support library's android.support.v4.view.ViewCompat (the scroll axis
// constant and requestApplyInsets only), handing on to the framework View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

	public static final int SCROLL_AXIS_VERTICAL = View.SCROLL_AXIS_VERTICAL;

	/** Asks for the window insets to be dispatched again. */
	public static void requestApplyInsets(View view) {
		view.requestApplyInsets();
	}
}
