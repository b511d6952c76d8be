/*
 * Makes a WebView act as a nested-scrolling child, so a scrolling parent can take part of each
 * vertical drag before and after the WebView scrolls itself. The NestedScrollingChild methods all
 * pass straight to one NestedScrollingChildHelper. onTouchEvent turns raw moves into a pre-scroll
 * dispatch, a local scroll and a scroll dispatch. Because the parent may move the view in the
 * window during a gesture, the offsets it reports are summed and added to later events, so the
 * WebView sees steady coordinates.
 */
package com.mivorio.dev137436.app382221;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView with android.support.v4.view.NestedScrollingChild methods implemented delegating to
 * a NestedScrollingChildHelper.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	
	public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private NestedScrollingChildHelper scrollHelper;
    /**
     * Sum of the vertical window offsets reported by the parent since the last ACTION_DOWN; it is
     * added to every incoming event.
     */
    private int totalScrollOffset;
    /**
     * Previous touch y, corrected by how far the parent moved the view, so that movement is not
     * counted again in the next delta.
     */
    private int lastTouchY;
    /**
     * Reused on every move to avoid allocating; index 1 holds the vertical offset or the distance
     * consumed by the last dispatch.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollHelper();
    }

    /**
     * Called from both constructors; the helper must exist before setNestedScrollingEnabled runs,
     * because that override delegates to it.
     */
    private void initScrollHelper() {
        scrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return scrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return scrollHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return scrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean result = false;

        int action = event.getActionMasked();
        
        // In the move branch this copy carries the nested offsets to super, and the original event
        // is left as received.
        final MotionEvent copyEvent = MotionEvent.obtain(event);

        // reset scroll offset upon the beginning of gesture
        if (action == MotionEvent.ACTION_DOWN) {
            totalScrollOffset = 0;
        }

        // shift the event by the offset accumulated through nested scrolling
        // during this gesture
        final int y = (int)event.getY();
        event.offsetLocation(0, totalScrollOffset);
        switch(action) {
        case MotionEvent.ACTION_DOWN:
            lastTouchY = y;
            startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
            result = super.onTouchEvent(event);
            break;
            
        case MotionEvent.ACTION_CANCEL:  
        case MotionEvent.ACTION_UP:
        // A second pointer going down or up ends the nested scroll, the same as lifting or
        // cancelling.
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
            stopNestedScroll();
            result = super.onTouchEvent(event);

            break;
            
        case MotionEvent.ACTION_MOVE:
            // Positive when the finger moves up, which scrolls the content down.
            int deltaY = lastTouchY - y;
            if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
            	deltaY -= scrollConsumed[1];
                copyEvent.offsetLocation(0, scrollOffset[1]);
                totalScrollOffset += scrollOffset[1];
            }
            final int oldY = getScrollY();
            lastTouchY = y - scrollOffset[1];
            // The scroll position can't go below 0, and the part of the delta that would pass the
            // top is handed to the parent. Example: oldY 10 and deltaY -30 give newScrollY 0, so
            // -10 is consumed here and dyUnconsumed is -20.
            final int newScrollY = Math.max(0, oldY + deltaY);
            final int dyUnconsumed = deltaY - (newScrollY - oldY);
            if (dispatchNestedScroll(0, newScrollY - oldY, 0, dyUnconsumed, scrollOffset)) {
                lastTouchY -= scrollOffset[1];
                copyEvent.offsetLocation(0, scrollOffset[1]);
                totalScrollOffset += scrollOffset[1];
            }
            // Only move events reach super through the shifted copy; actions not listed in the
            // switch are not passed to the WebView and return false.
            result = super.onTouchEvent(copyEvent);
            copyEvent.recycle();

            break;
        }

        return result;

    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        scrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return scrollHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        scrollHelper.stopNestedScroll(0);
    }
}
