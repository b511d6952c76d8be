// Stand-in for Glide's com.bumptech.glide.load.DecodeFormat: the bitmap format images decode to.
package com.bumptech.glide.load;

public enum DecodeFormat {
	PREFER_ARGB_8888,
	PREFER_RGB_565
}
