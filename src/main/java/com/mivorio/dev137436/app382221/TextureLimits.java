package com.mivorio.dev137436.app382221;

/**
 * The largest bitmap a hardware-accelerated canvas can draw, as MaxTextureSizeLinearLayout reads
 * it on its first draw; 0 until then.
 */
final class TextureLimits {

	/**
	 * Both stay 0 until that first draw; treat 0 as not known, not as a zero-size limit.
	 */
	static int maxWidth;
	static int maxHeight;

	private TextureLimits() {
	}
}
