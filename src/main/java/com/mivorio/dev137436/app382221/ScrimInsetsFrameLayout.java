/*
 * Frame layout that paints a drawable scrim over the edge bands given by the system window insets.
 * The scrim comes from the insetForeground attribute at construction. fitSystemWindows stores a
 * copy of the insets and turns drawing on only when a scrim exists, and draw then paints four edge
 * strips. The drawable's callback points at this view only while the view is attached.
 */
package com.mivorio.dev137436.app382221;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that draws an Drawable scrim (i.e. shadow) over the system window insets (e.g. status
 * bar and navigation bar, or action bar if displayed over content).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    // Reusable fields to avoid new allocations in draw()
    private Rect scrimBounds = new Rect();

    // Fields which are non-null if set
    private Drawable scrim;

    // Fields which are null before fitSystemWindows() is called
    private Rect insets;

    // Fields which can be null depending on user configuration
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(
            Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // Drawing stays off until insets arrive, because draw has nothing to paint without them.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            // Example: a 1080x1920 view with insets top 63, bottom 126, left and right 0 gets a
            // top strip (0,0,1080,63), a bottom strip (0,1794,1080,1920) and zero-width side
            // strips between y 63 and 1794, so the corners are painted only by the top and bottom
            // strips.
            int sc = canvas.save();
            // Shifting by the scroll offset pins the strips to the visible area rather than to
            // scrolled content; restoreToCount undoes the shift.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copying the rect keeps the stored insets unchanged if the caller reuses its object.
        // Returning true marks the insets as consumed, so they are not passed on to children.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.requestApplyInsets(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // With this view as callback, invalidations from the drawable redraw this layout;
            // detaching clears the callback so the drawable no longer refers to the view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public interface InsetsCallback {
    }

    public void setOnInsetsCallback(
            InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
