package com.mivorio.dev137436.app382221;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {
		// Decodes images in 32-bit ARGB rather than the library's default format.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}

}
