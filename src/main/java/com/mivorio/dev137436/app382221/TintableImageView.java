/*
 * Image view that tints its drawable through a color filter built from a color state list in
 * SRC_IN mode. The two attribute constructors read the tint from the TintableImageView styleable
 * and apply it, and the context-only constructor leaves the view untinted. drawableStateChanged
 * reapplies the color for the new state when the list is stateful. The static bindTint lets data
 * binding replace the tint with a single color.
 */
package com.mivorio.dev137436.app382221;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that can have its tint programmatically set.
 * This image adds support for programmatic tinting that allowing
 * for data binding via the bindTint method.
 */
public class TintableImageView extends ImageView {

    private ColorStateList tintList;

    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initTint(context, attrs, defStyle);
    }

    public TintableImageView(Context context) {
        super(context);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    private void initTint(Context context, AttributeSet attrs, int defStyle) {
        // A Resources.NotFoundException from the lookup is swallowed before applyTint, so the view
        // stays untinted.
        try {
            if (context != null) {
                TintTypedArray a =
                        TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

                // Check for ColorList resource id before color state list default
                int colorValue = a.getResourceId(0, 0);
                try {
                    if (colorValue != 0) {
                        // AppCompatResources resolves a color-state-list resource id; otherwise
                        // the attribute is read as a plain color or list.
                        tintList = AppCompatResources.getColorStateList(context, colorValue);
                    }
                    else {
                        tintList = a.getColorStateList(0);
                    }
                } finally {
                    // Recycled in finally so the typed array is released even when a lookup
                    // throws.
                    a.recycle();
                }

                applyTint();
            }
        }
        catch (Resources.NotFoundException e) {
            // No-op
        }
    }

    private void applyTint() {
        if (tintList != null) {
            // 0 is used when no state in the list matches the current drawable state.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    public static void bindTint(TintableImageView tintableImageView, ObservableInt color) {
        // A single-color list gives the same color for every drawable state.
        ColorStateList tintList = ColorStateList.valueOf(color.get());
        PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

        tintableImageView.tintList = tintList;
        tintableImageView.tintMode = tintMode;

        // Apply the tint and redraw, or clear the filter when no tint is set
        if (tintList != null) {
            int currentColor = tintList.getColorForState(
                    tintableImageView.getDrawableState(), 0);
            tintableImageView.setColorFilter(currentColor, tintMode);

            // Requests a redraw so the new filter shows.
            tintableImageView.invalidate();
        }
        else {
            tintableImageView.clearColorFilter();
        }
    }
}
