package com.mivorio.dev274283.app265001;

import android.view.View;
import android.view.animation.Animation;

class HideViewAnimationListener implements Animation.AnimationListener {
    final View view;

    HideViewAnimationListener(View view) {
        this.view = view;
    }

    /**
     * The slid-out view is hidden once the animation ends, so it does not jump back into place.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
