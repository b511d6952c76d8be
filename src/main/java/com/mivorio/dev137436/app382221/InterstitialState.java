package com.mivorio.dev137436.app382221;

/**
 * When InterstitialHelperBase runs the caller's action, as its getState reports.
 */
public final class InterstitialState {

	/**
	 * Plain int codes 0 to 3. Compare with these names, not with the numbers.
	 */
	public static final int RUN_BEFORE_SHOW = 0;
	public static final int RUN_AFTER_SHOW = 1;
	public static final int RUN_ON_PAUSE = 2;
	public static final int RUN_ON_STOP = 3;

	private InterstitialState() {
	}
}
