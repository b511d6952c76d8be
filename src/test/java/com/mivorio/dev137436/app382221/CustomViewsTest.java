package com.mivorio.dev137436.app382221;

import static org.junit.Assert.*;

import android.app.Application;
import android.databinding.ObservableInt;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Insets;
import android.graphics.RenderNode;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private AttributeSet attrs(int attr, String value) {
		return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
	}

	private static Bitmap draw(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void scrollingTextViewKeepsFocus() {
		ScrollingTextView text = new ScrollingTextView(app);
		text.clearFocus();
		assertTrue(text.isFocused());
	}

	@Test
	public void maxTextureSizeLayoutReadsLimitsFromHardwareCanvas() {
		TextureLimits.maxWidth = 0;
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(app, null);
		draw(layout, 10, 10);
		assertEquals(0, TextureLimits.maxWidth);
		RenderNode node = new RenderNode("t");
		node.setPosition(0, 0, 10, 10);
		layout.draw(node.beginRecording());
		node.endRecording();
		assertTrue(TextureLimits.maxWidth > 0 && TextureLimits.maxHeight > 0);
		assertTrue(layout.willNotDraw());
	}

	@Test
	public void tintableImageViewTintsFromAttributeAndBinding() {
		TintableImageView image = new TintableImageView(app, attrs(R.attr.tint, "#ff00ff00"));
		assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), image.getColorFilter());
		image = new TintableImageView(app, attrs(R.attr.tint, "@color/toolbar_color"));
		assertEquals(new PorterDuffColorFilter(0xff1e4e79, PorterDuff.Mode.SRC_IN), image.getColorFilter());
		TintableImageView.bindTint(image, new ObservableInt(0xff0000ff));
		assertEquals(new PorterDuffColorFilter(0xff0000ff, PorterDuff.Mode.SRC_IN), image.getColorFilter());
	}

	@Test
	public void scrimLayoutsDrawScrimOverInsets() {
		AttributeSet set = attrs(R.attr.insetForeground, "#ffff0000");
		ViewGroup[] layouts = {new ScrimInsetsFrameLayout(app, set),
				new ScrimInsetsLinearLayout(app, set), new ScrimInsetsRelativeLayout(app, set)};
		for (ViewGroup layout : layouts) {
			assertEquals(0, draw(layout, 40, 40).getPixel(20, 2));
			layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
					.setSystemWindowInsets(Insets.of(5, 4, 6, 8)).build());
			Bitmap bitmap = draw(layout, 40, 40);
			assertEquals(0xffff0000, bitmap.getPixel(20, 3));
			assertEquals(0xffff0000, bitmap.getPixel(20, 32));
			assertEquals(0xffff0000, bitmap.getPixel(4, 20));
			assertEquals(0xffff0000, bitmap.getPixel(34, 20));
			assertEquals(0, bitmap.getPixel(20, 20));
		}
	}
}
