package com.mivorio.dev137436.app382221;

/**
 * The custom views' styleables (declared in res/values/attrs.xml); index 0 of each is the view's
 * one attribute.
 */
final class Attrs {

	private Attrs() {
	}

	static final class Styleable {

		/** animationDuration (integer, ms). */
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
		/** tint (colour or colour state list reference). */
		static final int[] TintableImageView = R.styleable.TintableImageView;
		/** insetForeground (the scrim drawable or colour). */
		static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

		private Styleable() {
		}
	}
}
