/*
 * Base for a banner view whose subclasses supply the layout, the ViewStub id, a showability check
 * and a hook that runs after inflation. show() inflates the banner in place of a ViewStub in the
 * activity and gives it a minimum height. That call succeeds only if the hook returns true.
 * showAnimated() inflates the banner into a given container and, for UP or DOWN, posts a slide-out
 * animation that starts 20 seconds later. Both methods check canShow() before inflating anything.
 */
package com.mivorio.dev274283.app265001;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class AnimatedBanner {
    BannerHost host;
    boolean shown;

    public AnimatedBanner() {
        this.shown = false;
    }

    protected abstract boolean canShow();

    protected abstract int getLayoutId();

    protected abstract int getViewStubId();

    /**
     * Returns null when canShow() is false or there is no inflater. Unlike show(), this method
     * ignores the boolean from onViewInflated.
     */
    public View inflateView(LayoutInflater inflater) {
        int layoutId = this.getLayoutId();
        View result;
        if (this.canShow() && inflater != null) {
            View view = inflater.inflate(layoutId, null);
            result = view;
            if (view != null) {
                this.onViewInflated(view);
                return view;
            }
        } else {
            result = null;
        }

        return result;
    }

    protected abstract boolean onViewInflated(View view);

    /**
     * Returns true only when canShow() passes, the stub is found, BannerSupport.isAvailable allows
     * it, inflation gives a view, and onViewInflated returns true.
     */
    public boolean show(Activity activity) {
        if (!this.canShow() || activity == null) {
            return false;
        } else {
            ViewStub stub = (ViewStub)activity.findViewById(this.getViewStubId());
            boolean result;
            if (activity != null && stub != null) {
                result = false;
                if (BannerSupport.isAvailable(activity)) {
                    float density;
                    if (activity != null) {
                        density = activity.getResources().getDisplayMetrics().density;
                    } else {
                        density = 1.0F;
                    }

                    // 50dp minimum height in pixels
                    int minHeight = (int)(50.0F * density + 0.5F);
                    stub.setLayoutResource(this.getLayoutId());
                    // The inflated view keeps the id from its layout.
                    stub.setInflatedId(View.NO_ID);
                    // ViewStub.inflate replaces the stub in its parent with the inflated layout.
                    View view = stub.inflate();
                    result = false;
                    if (view != null) {
                        if (minHeight > 0) {
                            view.setMinimumHeight(minHeight);
                        }

                        result = this.onViewInflated(view);
                    }
                }

                // Once the stub has been inflated, ViewStub passes setVisibility on to the
                // inflated view, so a banner that was rejected by onViewInflated is hidden too.
                if (!result) {
                    // A failed banner takes no space.
                    stub.setVisibility(View.GONE);
                }
            } else {
                result = false;
            }

            return result;
        }
    }

    /**
     * Returns true whenever a view was inflated and added to the container, whatever the direction
     * and whether or not animation is enabled.
     */
    public boolean showAnimated(Activity activity, ViewGroup container, SlideDirection direction) {
        boolean result;
        if (activity != null && container != null) {
            result = false;
            View view = this.inflateView(activity.getLayoutInflater());
            if (view != null) {
                container.addView(view);
                Handler handler;
                TranslateAnimation animation;
                // Slide the banner out of view after 20 seconds
                switch(direction) {
                    case UP:
                        if (AnimationSupport.isEnabled(activity)) {
                            // new Handler() binds to the calling thread's Looper, so this method
                            // must run on a thread that has one, such as the UI thread.
                            handler = new Handler();
                            // The Y offset goes from 0 to -1.0 of the view's own height, which
                            // moves the view up by its full height over 500 ms while speeding up.
                            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F);
                            animation.setDuration(500L);
                            animation.setInterpolator(new AccelerateInterpolator(1.0F));
                            animation.setAnimationListener(new HideViewAnimationListener(view));
                            handler.postDelayed(new StartAnimationRunnable(view, animation), 20000L);
                        }
                        break;
                    case DOWN:
                        if (AnimationSupport.isEnabled(activity)) {
                            handler = new Handler();
                            // A toY of +1.0 of its own height moves the view down by its full
                            // height.
                            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
                            animation.setDuration(500L);
                            animation.setInterpolator(new AccelerateInterpolator(1.0F));
                            animation.setAnimationListener(new HideViewAnimationListener(view));
                            handler.postDelayed(new StartAnimationRunnable(view, animation), 20000L);
                            return true;
                        }
                        break;
                    // Any other direction adds the banner with no slide-out, so it stays in place.
                    default:
                        break;
                }

                result = true;
            }
        } else {
            result = false;
        }

        return result;
    }
}
