/*
 * Robolectric tests for the app's custom views, each built directly against the test application
 * and checked by its visible effect. Most checks go through draw, which measures and lays a view
 * out at an exact size and renders it into a new ARGB bitmap, so pixels can be read back. Where a
 * result cannot be seen in pixels, the tests read private fields by reflection or override canvas
 * or parent callbacks to record what the view did. TextureLimits holds its values in static
 * fields, so its test sets them to zero before it checks them.
 */
package com.mivorio.dev137436.app382221;

import static org.junit.Assert.*;

import android.app.Application;
import android.databinding.ObservableInt;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds an attribute set with exactly one attribute, so the constructor sees only that value;
	 * the value can be a literal or a resource reference, and the tint test uses both.
	 */
	private AttributeSet attrs(int attr, String value) {
		return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
	}

	/**
	 * An unmeasured view has zero size and draws nothing, so this forces an exact measure and a
	 * layout at the origin first; the new bitmap starts fully transparent, so a pixel reading 0
	 * means nothing was drawn there.
	 */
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
		// On an ordinary view clearFocus drops the focus; this view is expected to report focus
		// anyway.
		text.clearFocus();
		assertTrue(text.isFocused());
	}

	@Test
	public void maxTextureSizeLayoutReadsLimitsFromHardwareCanvasOnly() {
		// The limits are static and can survive from an earlier draw, so the field is zeroed
		// before the check.
		TextureLimits.maxWidth = 0;
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(app, null);
		// A plain bitmap canvas is not hardware accelerated, so this draw must leave the limits at
		// 0.
		draw(layout, 10, 10);
		assertEquals(0, TextureLimits.maxWidth);
		// The view is expected to keep its will-not-draw flag even after it has been drawn once.
		assertTrue(layout.willNotDraw());
		// This canvas claims hardware acceleration and reports fixed maximum sizes; drawing onto
		// it must copy 4096 and 2048 into TextureLimits.
		layout.draw(new Canvas() {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return 2048;
			}
		});
		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(2048, TextureLimits.maxHeight);
	}

	@Test
	public void tintableImageViewTintsFromAttributeAndBinding() {
		// PorterDuffColorFilter compares by value, so a literal color must give a filter equal to
		// a new one with the same color and the SRC_IN mode.
		TintableImageView image = new TintableImageView(app, attrs(R.attr.tint, "#ff00ff00"));
		assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), image.getColorFilter());
		// A resource reference is resolved through the app's resources; 0xff1e4e79 is the color
		// the test expects for toolbar_color.
		image = new TintableImageView(app, attrs(R.attr.tint, "@color/toolbar_color"));
		assertEquals(new PorterDuffColorFilter(0xff1e4e79, PorterDuff.Mode.SRC_IN), image.getColorFilter());
		// The binding adapter replaces the filter set from the attribute with the observable's
		// current value.
		TintableImageView.bindTint(image, new ObservableInt(0xff0000ff));
		assertEquals(new PorterDuffColorFilter(0xff0000ff, PorterDuff.Mode.SRC_IN), image.getColorFilter());
	}

	@Test
	public void scrimLayoutsDrawScrimOverInsets() {
		// All three layout types share this red foreground, so each one faces the same pixel
		// checks.
		AttributeSet set = attrs(R.attr.insetForeground, "#ffff0000");
		ViewGroup[] layouts = {new ScrimInsetsFrameLayout(app, set),
				new ScrimInsetsLinearLayout(app, set), new ScrimInsetsRelativeLayout(app, set)};
		for (ViewGroup layout : layouts) {
			// Before any insets arrive, no scrim is drawn and a pixel near the top stays
			// transparent.
			assertEquals(0, draw(layout, 40, 40).getPixel(20, 2));
			// Insets of left 5, top 4, right 6 and bottom 8 on a 40x40 view mean the scrim covers
			// rows 0 to 3, rows 32 to 39, columns 0 to 4 and columns 34 to 39.
			layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
					.setSystemWindowInsets(Insets.of(5, 4, 6, 8)).build());
			Bitmap bitmap = draw(layout, 40, 40);
			// Each probe sits on the inner edge of one band, for example row 3 for the 4 px top
			// inset, so a band one pixel short fails.
			assertEquals(0xffff0000, bitmap.getPixel(20, 3));
			assertEquals(0xffff0000, bitmap.getPixel(20, 32));
			assertEquals(0xffff0000, bitmap.getPixel(4, 20));
			assertEquals(0xffff0000, bitmap.getPixel(34, 20));
			// The centre lies inside all four insets and must stay clear.
			assertEquals(0, bitmap.getPixel(20, 20));
		}
	}

	@Test
	public void slidingPanelDurationFadeAndSavedState() throws Exception {
		// The field is private, so reflection reads it; 300 is the value expected when no
		// attribute is given.
		Field duration = SlidingPanel.class.getDeclaredField("animationDuration");
		duration.setAccessible(true);
		assertEquals(300, duration.getInt(new SlidingPanel(app, null)));
		SlidingPanel panel = new SlidingPanel(app, attrs(R.attr.animationDuration, "500"));
		assertEquals(500, duration.getInt(panel));
		// Calling the end callback directly, with no animation running, must leave the panel GONE.
		panel.animationListener.onAnimationEnd(null);
		assertEquals(View.GONE, panel.getVisibility());
		// Writes the layout the creator reads: first the base view state, then one int for
		// savedValue.
		Parcel parcel = Parcel.obtain();
		new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(parcel, 0);
		parcel.writeInt(42);
		parcel.setDataPosition(0);
		// Reading, writing and reading again must keep 42, which checks that writeToParcel and the
		// creator use the same field order.
		SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(parcel);
		parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals(42, SlidingPanel.SavedState.CREATOR.createFromParcel(parcel).savedValue);
	}

	@Test
	public void webViewHandsVerticalDragsToNestedScrollingParent() {
		// Slots: 0 holds the axes given to onStartNestedScroll, 1 the dy the parent took in
		// pre-scroll, 2 the count of stop calls, 3 and 4 the consumed and unconsumed dy from
		// onNestedScroll.
		final int[] seen = new int[5];
		FrameLayout parent = new FrameLayout(app) {
			@Override
			public boolean onStartNestedScroll(View child, View target, int axes) {
				seen[0] = axes;
				// Returning true accepts the nested scroll; without it the later callbacks would
				// not reach this parent.
				return true;
			}

			@Override
			public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
				// Takes only upward drags; a downward one is scrolled by the web view first
				if (dy > 0) {
					seen[1] += dy;
					consumed[1] = dy;
				}
			}

			@Override
			public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
					int dyUnconsumed) {
				seen[3] += dyConsumed;
				seen[4] += dyUnconsumed;
			}

			@Override
			public void onStopNestedScroll(View target) {
				seen[2]++;
			}
		};
		NestedScrollWebView web = new NestedScrollWebView(app, null);
		parent.addView(web);
		// Moving the finger from y 100 to 60 gives a dy of 40, which the parent takes whole in
		// pre-scroll, so seen[1] becomes 40.
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
		web.onTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 10, 60, 0));
		// Dragged down at the top: the web view scrolls nothing and hands on all 30 px
		web.onTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_MOVE, 10, 90, 0));
		// Lifting the finger ends the nested scroll once, so seen[2] is 1.
		web.onTouchEvent(MotionEvent.obtain(0, 3, MotionEvent.ACTION_UP, 10, 90, 0));
		// Expected totals: the vertical axis, 40 px taken by the parent, one stop, nothing
		// consumed by the web view and -30 px left over.
		assertArrayEquals(new int[] {View.SCROLL_AXIS_VERTICAL, 40, 1, 0, -30}, seen);
	}

	/**
	 * A holder that answers the decoration's per-item question from a flag set in
	 * onBindViewHolder.
	 */
	static class Holder extends RecyclerView.ViewHolder
			implements SelectiveDividerItemDecoration.SelectableViewHolder {
		boolean divider;

		Holder(View view) {
			super(view);
		}

		@Override
		public boolean isDividerEnabled() {
			return divider;
		}
	}

	@Test
	public void dividersOnlyWhereHoldersAllow() {
		RecyclerView list = new RecyclerView(app);
		list.addItemDecoration(new SelectiveDividerItemDecoration(app, null, RecyclerView.VERTICAL));
		list.setAdapter(new RecyclerView.Adapter<Holder>() {
			@Override
			public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
				View item = new View(app);
				item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
				return new Holder(item);
			}

			@Override
			public void onBindViewHolder(Holder holder, int position) {
				// Of the three items, only the middle one asks for a divider.
				holder.divider = position == 1;
			}

			@Override
			public int getItemCount() {
				return 3;
			}
		});
		// The first draw measures and lays out the list; the second draw, on a recording canvas,
		// collects the top of each rectangle the decoration draws.
		Bitmap bitmap = draw(list, 40, 120);
		final List<Float> dividerTops = new ArrayList<Float>();
		// Only calls to the drawRect(RectF, Paint) overload are recorded, and they draw nothing
		// into the bitmap.
		list.draw(new Canvas(bitmap) {
			@Override
			public void drawRect(RectF rect, Paint paint) {
				dividerTops.add(rect.top);
			}
		});
		// The divider height comes from the theme's listDivider drawable, so the expected
		// positions follow whatever height it reports.
		int dividerHeight = app.obtainStyledAttributes(new int[] {android.R.attr.listDivider})
				.getDrawable(0).getIntrinsicHeight();
		View second = list.getChildAt(1);
		// The first item is 10 px high, two 16 px offsets follow, then room for the divider; with
		// a 2 px divider the second item's top would be 44.
		assertEquals(10 + 16 + 16 + dividerHeight, second.getTop());
		// The third item sits flush under the second, so no extra space is added below a
		// divider-enabled item or around the third.
		assertEquals(second.getBottom(), list.getChildAt(2).getTop());
		// In the gap above the item, not under it
		assertEquals(Arrays.asList((float) second.getTop() - dividerHeight), dividerTops);
	}

	@Test
	public void animationStarterSkipsGoneView() {
		View view = new View(app);
		AlphaAnimation fade = new AlphaAnimation(0, 1);
		view.setVisibility(View.GONE);
		// On a GONE view, run must not attach the animation; once the view is visible, the same
		// animation object must be attached.
		new AnimationStarter(view, fade).run();
		assertNull(view.getAnimation());
		view.setVisibility(View.VISIBLE);
		new AnimationStarter(view, fade).run();
		assertSame(fade, view.getAnimation());
	}
}
