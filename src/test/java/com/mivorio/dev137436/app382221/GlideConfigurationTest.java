/*
 * Checks that the app's manifest declares exactly one Glide module, GlideConfiguration, and that
 * its applyOptions asks for ARGB_8888 decoding. A GlideBuilder subclass records the format passed
 * to setDecodeFormat, so the test can read back what the module chose.
 */
package com.mivorio.dev137436.app382221;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	/** Records the decode format a module sets. */
	static class RecordingBuilder extends GlideBuilder {
		DecodeFormat decodeFormat;

		RecordingBuilder(Context context) {
			super(context);
		}

		@Override
		public GlideBuilder setDecodeFormat(DecodeFormat format) {
			decodeFormat = format;
			// Passes the call on so the builder still behaves as usual for the module.
			return super.setDecodeFormat(format);
		}
	}

	@Test
	public void manifestModulePrefersArgb8888() {
		Context context = RuntimeEnvironment.getApplication();
		// ManifestParser builds the modules from the app's manifest metadata; finding none, or
		// more than one, fails the size check.
		List<GlideModule> modules = new ManifestParser(context).parse();
		assertEquals(1, modules.size());
		assertEquals(GlideConfiguration.class, modules.get(0).getClass());
		RecordingBuilder builder = new RecordingBuilder(context);
		modules.get(0).applyOptions(context, builder);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.decodeFormat);
	}
}
