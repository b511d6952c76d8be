package com.mivorio.dev137436.app382221;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval ms on the main thread. The owner posts runnable and sets running;
 * the runnable runs the task and posts itself again for as long as running stays true.
 */
public final class BlinkHandler {

    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval;
    boolean running;
    final Runnable runnable;

    public BlinkHandler(Runnable task) {
        // Default interval of 500 ms between runs.
        this(task, 500);
    }

    public BlinkHandler(final Runnable task, long interval) {
        this.interval = interval;
        // The task runs once for every post; it posts itself again only while running is true, so
        // clearing running stops it after the current run.
        this.runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, BlinkHandler.this.interval);
                }
            }
        };
    }
}
