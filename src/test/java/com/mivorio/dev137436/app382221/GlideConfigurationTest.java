package com.mivorio.dev137436.app382221;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.d.ManifestParser;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void manifestModulePrefersArgb8888() {
		assertEquals(DecodeFormat.PREFER_ARGB_8888,
				ManifestParser.configure(RuntimeEnvironment.getApplication()).decodeFormat);
	}
}
