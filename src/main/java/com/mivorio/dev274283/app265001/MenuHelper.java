package com.mivorio.dev274283.app265001;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Menu entries and titles shared by the app's screens.
 */
final class MenuHelper {
    private MenuHelper() {
    }

    /**
     * The screen's title from R.array.activity_titles, which lists the screens in the order of
     * R.array.activity_classes.
     */
    static String getActivityTitle(Context context, int activityIndex) {
        return context.getResources().getStringArray(R.array.activity_titles)[activityIndex];
    }

    /**
     * A screen with list navigation hides its title, which the navigation list shows instead.
     */
    static void setupActionBar(ActionBar actionBar, boolean showTitle) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    /**
     * Adds the common items after a screen's own; without about the About item is left out.
     */
    static void inflateCommonItems(MenuInflater inflater, Menu menu, boolean about) {
        inflater.inflate(R.menu.common_options_menu, menu);
        if (!about)
            menu.removeItem(R.id.about);
    }

    /**
     * About shows dialog 0, which each screen creates; home goes back to the list screen.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.about) {
            activity.showDialog(0);
            return true;
        }
        if (id == android.R.id.home) {
            Intent intent = new Intent(activity, Podcast5295.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            return true;
        }
        return false;
    }
}
