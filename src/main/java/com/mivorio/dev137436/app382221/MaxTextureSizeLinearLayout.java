package com.mivorio.dev137436.app382221;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Use this class as the root to your layout and it will query the hardware
 * accelerated Canvas to get the maximum bitmap sizes supported.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
	
	/**
	 * Drawing has to stay enabled until the first onDraw, because LinearLayout skips onDraw by
	 * default and the limits would never be read.
	 */
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        setWillNotDraw(false);
	}

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only a hardware-accelerated canvas reports the real texture limits, and
        // isHardwareAccelerated needs API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
        	TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
        	TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
    	// The limits only need to be read once, so drawing is switched off again after the first
    	// pass.
    	setWillNotDraw(true);
    }
}
