package com.mivorio.dev137436.app382221;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Holds the view weakly so a queued run does not keep a discarded view alive.
 */
final class AnimationStarter implements Runnable {

    private final WeakReference<View> view;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.view = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public void run() {
        final View mView = view.get();
        final Animation mAnimation = this.animation;
        // Skips silently if the view was collected, no animation was given, or the view is GONE.
        if (mView != null && mAnimation != null && mView.getVisibility() != View.GONE) {
            mView.startAnimation(mAnimation);
        }
    }
}
