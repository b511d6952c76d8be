// Stand-in for the support library's android.support.v4.view.NestedScrollingChildHelper: finds
// the nested-scrolling parent among the view's ancestors and hands each step on to the framework
// ViewParent callbacks (onStartNestedScroll, onNestedPreScroll, onNestedScroll, ...). The view's
// own nested-scrolling methods delegate here, so this must not call them back.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {

	private final View view;
	private ViewParent parent;
	private boolean enabled;

	public NestedScrollingChildHelper(View view) {
		this.view = view;
	}

	public void setNestedScrollingEnabled(boolean enabled) {
		if (this.enabled && !enabled) {
			stopNestedScroll(0);
		}
		this.enabled = enabled;
	}

	public boolean isNestedScrollingEnabled() {
		return enabled;
	}

	/** Only one nested scroll (of any type) is followed at a time. */
	public boolean hasNestedScrollingParent(int type) {
		return parent != null;
	}

	/**
	 * The type is ignored here, unlike the support helper, which keeps a separate nested-scrolling
	 * parent for touch and non-touch scrolls.
	 */
	public boolean startNestedScroll(int axes, int type) {
		if (parent != null) {
			return true;
		}
		if (enabled) {
			View child = view;
			for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
				if (p.onStartNestedScroll(child, view, axes)) {
					parent = p;
					p.onNestedScrollAccepted(child, view, axes);
					return true;
				}
				if (p instanceof View) {
					child = (View) p;
				}
			}
		}
		return false;
	}

	public void stopNestedScroll(int type) {
		if (parent != null) {
			parent.onStopNestedScroll(view);
			parent = null;
		}
	}

	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		if (!enabled || parent == null) {
			return false;
		}
		if (dx == 0 && dy == 0) {
			clear(offsetInWindow);
			return false;
		}
		if (consumed == null) {
			consumed = new int[2];
		}
		clear(consumed);
		int[] start = windowLocation(offsetInWindow);
		parent.onNestedPreScroll(view, dx, dy, consumed);
		windowOffset(start, offsetInWindow);
		return consumed[0] != 0 || consumed[1] != 0;
	}

	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
			int dyUnconsumed, int[] offsetInWindow) {
		if (!enabled || parent == null) {
			return false;
		}
		if (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0) {
			clear(offsetInWindow);
			return false;
		}
		int[] start = windowLocation(offsetInWindow);
		parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
		windowOffset(start, offsetInWindow);
		return true;
	}

	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return enabled && parent != null
				&& parent.onNestedFling(view, velocityX, velocityY, consumed);
	}

	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return enabled && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
	}

	private static void clear(int[] pair) {
		if (pair != null) {
			pair[0] = 0;
			pair[1] = 0;
		}
	}

	private int[] windowLocation(int[] offsetInWindow) {
		if (offsetInWindow == null) {
			return null;
		}
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return location;
	}

	/** Stores how far the view moved in its window while the parent scrolled. */
	private void windowOffset(int[] start, int[] offsetInWindow) {
		if (start != null) {
			view.getLocationInWindow(offsetInWindow);
			offsetInWindow[0] -= start[0];
			offsetInWindow[1] -= start[1];
		}
	}
}
