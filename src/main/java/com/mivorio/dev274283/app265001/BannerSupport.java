package com.mivorio.dev274283.app265001;

import android.app.Activity;

final class BannerSupport {
    private BannerSupport() {
    }

    /**
     * A banner is inflated only into an activity that is not finishing.
     */
    static boolean isAvailable(Activity activity) {
        return !activity.isFinishing();
    }
}
