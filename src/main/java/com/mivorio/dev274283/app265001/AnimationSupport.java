package com.mivorio.dev274283.app265001;

import android.app.Activity;
import android.provider.Settings;

final class AnimationSupport {
    private AnimationSupport() {
    }

    /**
     * Animations are enabled unless the user has set the animator duration scale to 0.
     */
    static boolean isEnabled(Activity activity) {
        return Settings.Global.getFloat(activity.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1.0F) > 0.0F;
    }
}
