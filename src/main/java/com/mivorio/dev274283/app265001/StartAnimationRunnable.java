/*
 * Runs view.startAnimation with the view and animation fixed at construction, so the start can be
 * queued as a Runnable for later.
 */
package com.mivorio.dev274283.app265001;

import android.view.View;
import android.view.animation.Animation;

final class StartAnimationRunnable implements Runnable {
    final View view;
    final Animation animation;

    StartAnimationRunnable(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
