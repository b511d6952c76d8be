package com.mivorio.dev137436.app382221;
import android.graphics.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class MiscDebugTest {
	@Test public void t() {
		RenderNode node = new RenderNode("t");
		node.setPosition(0, 0, 10, 10);
		RecordingCanvas c = node.beginRecording();
		System.out.println("HW " + c.isHardwareAccelerated() + " " + c.getMaximumBitmapWidth() + " " + c.getMaximumBitmapHeight());
		node.endRecording();
	}
}
