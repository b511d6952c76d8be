// Stand-in for Glide's GlideModule interface under its ProGuard name com.bumptech.glide.d.a:
// a(GlideBuilder) adjusts the builder's settings.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {

	void a(GlideBuilder builder);
}
