package com.mivorio.dev274283.app265001;

import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;

/**
 * List navigation between the screens of R.array.activity_classes. Choosing another screen opens
 * it and selects this screen's entry again, so the list shows it on return.
 */
final class NavigationCallback implements ActionBar.OnNavigationListener {
    final Context context;
    final int activityIndex;
    final ActionBar actionBar;

    NavigationCallback(Context context, int activityIndex, ActionBar actionBar) {
        this.context = context;
        this.activityIndex = activityIndex;
        this.actionBar = actionBar;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        if (itemPosition != activityIndex) {
            String[] activityClasses = context.getResources().getStringArray(R.array.activity_classes);
            Intent intent = new Intent();
            intent.setClassName(context, context.getPackageName() + "." + activityClasses[itemPosition]);
            context.startActivity(intent);
            actionBar.setSelectedNavigationItem(activityIndex);
        }
        return true;
    }
}
