package com.mivorio.dev137436.app382221;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * The resource id the theme attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references to the final value; resourceId is then 0 if that value is a
        // literal, such as a plain colour.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * android:colorPrimary of the given style (0 when the style has none).
     */
    public static int getThemeColor(Context context, int styleRes) {
        TypedArray a = context.obtainStyledAttributes(styleRes,
                new int[] { android.R.attr.colorPrimary });
        int color = a.getColor(0, 0);
        // The array goes back to a shared pool here, so it must not be used afterwards.
        a.recycle();
        return color;
    }

    /**
     * Black on light colours, white on dark ones (by perceived brightness).
     */
    public static int getContrastColor(int color) {
        // Rec. 601 weights. Yellow (255, 255, 0) gives 0.886, so black; pure red gives 0.299, so
        // white.
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return brightness > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
