/*
 * Static helpers that pass the home-as-up flag and the title straight to an ActionBarSherlock
 * action bar; the private constructor blocks instances.
 */
package com.mivorio.dev274283.app265001;

import com.actionbarsherlock.app.ActionBar;

/**
 * Action bar settings shared by the app's screens.
 */
final class ActionBarHelper {
    private ActionBarHelper() {
    }

    static void setDisplayHomeAsUp(ActionBar actionBar, boolean homeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    static void setTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }
}
