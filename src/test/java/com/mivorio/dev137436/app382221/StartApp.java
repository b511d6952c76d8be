/*
 * Finds the launcher activity class from the package manager's launch intent and starts it with
 * that intent. It then repeatedly settles the app and gathers the visible text until that text
 * stays the same. The last text gathered is printed, and the decor view is laid out at its current
 * size and drawn into an ARGB_8888 bitmap saved as PNG.
 */
package com.mivorio.dev137436.app382221;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command (mvn -q test -Pstart): starts the manifest's launcher activity under
 * Robolectric, prints the text that the screen shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View root = activity.getWindow().getDecorView();

        // Runs the app until what the screen shows has stopped changing for a second.
        List<String> shown = new ArrayList<>();
        // The loop stops at 1000 ms without a change or at 15000 ms in total, whichever comes
        // first; for example, if the text last changes at 3.2 s, the loop ends at about 4.2 s.
        long stableSince = System.currentTimeMillis();
        long end = stableSince + 15000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 1000) {
            Host.settle(100);
            List<String> now = new ArrayList<>();
            collect(root, now);
            // List.equals compares in order, so the same texts in a new order also count as a
            // change.
            if (!now.equals(shown)) {
                shown = now;
                stableSince = System.currentTimeMillis();
            }
        }
        for (String line : shown) {
            System.out.println(line);
        }

        // Measures exactly at the current width and height, then lays out, so the view tree is
        // drawn at the screen's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Without a basedir property the file goes under the working directory; mkdirs creates
        // target if it is missing.
        File png = new File(System.getProperty("basedir", "."), "target/start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first in order, adding each non-empty TextView text; a view that is not
     * shown is skipped together with all of its children.
     */
    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
