/*
 * Starts a stored animation on a view when run, holding the view only weakly so a queued run does
 * not keep the view alive.
 */
package com.mivorio.dev137436.app382221;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    private final WeakReference<View> view;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.view = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public void run() {
        final View target = view.get();
        // Does nothing if the view has been collected, no animation was given, or the view is
        // GONE.
        if (target != null && animation != null && target.getVisibility() != View.GONE) {
            target.startAnimation(animation);
        }
    }
}
