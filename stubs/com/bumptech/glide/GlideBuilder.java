// Stand-in for Glide's com.bumptech.glide.GlideBuilder: the settings Glide modules adjust.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class GlideBuilder {

	/** 16-bit RGB_565 unless a module asks for another format. */
	public DecodeFormat decodeFormat = DecodeFormat.PREFER_RGB_565;
}
