/*
 * Checks the banner and sliding panel widgets under Robolectric. Banner fills in the hooks that
 * AnimatedBanner asks for, and screen() builds a FrameLayout holding one ViewStub under STUB_ID.
 * Each test then drives show, showAnimated or the SlidingPanel constructor and checks visibility,
 * minimum height or private fields. The timed test advances the main looper in steps to catch the
 * moment the banner leaves.
 */
package com.mivorio.dev274283.app265001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Shared by screen() and Banner.getViewStubId, so that show finds the stub that screen()
     * placed.
     */
    private static final int STUB_ID = 0x0f000001;

    /** The caller's part: a banner of a plain text row, accepted or refused by onViewInflated. */
    static final class Banner extends AnimatedBanner {
        /**
         * Returned by onViewInflated. With true, show returns true and the banner stays; with
         * false, show returns false and the stub ends up GONE.
         */
        final boolean accept;

        Banner(boolean accept) {
            this.accept = accept;
        }

        @Override
        protected boolean canShow() {
            return true;
        }

        @Override
        protected int getLayoutId() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected int getViewStubId() {
            return STUB_ID;
        }

        @Override
        protected boolean onViewInflated(View view) {
            return accept;
        }
    }

    /**
     * The stub is the root's only child, so after show, getChildAt(0) is either the inflated
     * banner or the hidden stub.
     */
    private static FrameLayout screen(Activity activity) {
        FrameLayout root = new FrameLayout(activity);
        ViewStub stub = new ViewStub(activity);
        stub.setId(STUB_ID);
        root.addView(stub);
        activity.setContentView(root);
        return root;
    }

    @Test
    public void showInflatesBannerIntoStubWithMinimumHeight() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = screen(activity);

        assertTrue(new Banner(true).show(activity));

        View banner = root.getChildAt(0);
        assertFalse(banner instanceof ViewStub);
        // 50 dp rounded to pixels: at density 1.0, 50 + 0.5 truncates to 50; at 1.5, 75.5
        // truncates to 75.
        int minHeight = (int) (50 * activity.getResources().getDisplayMetrics().density + 0.5F);
        assertEquals(minHeight, banner.getMinimumHeight());
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void showHidesStubWhenBannerIsRefused() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = screen(activity);

        assertFalse(new Banner(false).show(activity));

        assertEquals(View.GONE, root.getChildAt(0).getVisibility());
    }

    @Test
    public void showAnimatedSlidesBannerOutAfterTwentySeconds() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);

        assertTrue(new Banner(true).showAnimated(activity, container, SlideDirection.UP));
        View banner = container.getChildAt(0);
        assertNotNull(banner);

        // At 19 s the 20 s timeout has not yet passed. The next 2 s bring the total to 21 s, past
        // the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The looper runs the 500 ms slide to its end within this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void slidingPanelReadsDurationAndHidesAtAnimationEnd() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        // The attribute's "500" reaches the private duration field. Without the attribute it stays
        // at 300, as checked below.
        assertEquals(500, (int) ReflectionHelpers.getField(panel, "duration"));
        assertNotNull(ReflectionHelpers.getField(panel, "animation"));

        SlidingPanel plain = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        assertEquals(300, (int) ReflectionHelpers.getField(plain, "duration"));

        // Called directly, without running any animation, to show that the end callback alone
        // hides the panel.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
