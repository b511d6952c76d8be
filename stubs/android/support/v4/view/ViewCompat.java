// Stand-in for the support library's android.support.v4.view.ViewCompat (the scroll axis
// constant only), handing on the framework View's value.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

	public static final int SCROLL_AXIS_VERTICAL = View.SCROLL_AXIS_VERTICAL;
}
