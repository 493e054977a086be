package com.mivorio.dev274283.app265001;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

/**
 * Share menu item: its sub-menu lists the activities that take the share intent, ranked by the
 * choices kept in the history file, and starts the one picked.
 */
public class ShareActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener
{
    private final Context context;
    private String historyFileName;

    public ShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Sets the history file name, e.g. "share_history.xml".
     */
    public void setShareHistoryFileName(String fileName) {
        this.historyFileName = fileName;
    }

    /**
     * Sets the intent to share.
     */
    public void setShareIntent(Intent intent) {
        ActivityHistoryChooser.getInstance(this.context, this.historyFileName).setIntent(intent);
    }

    /**
     * No action view: the item shows as a plain item that opens the sub-menu.
     */
    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        subMenu.clear();
        ActivityHistoryChooser chooser = ActivityHistoryChooser.getInstance(this.context, this.historyFileName);
        PackageManager packageManager = this.context.getPackageManager();
        for (int i = 0; i < chooser.getActivityCount(); i++) {
            ResolveInfo activity = chooser.getActivity(i);
            subMenu.add(0, i, i, activity.loadLabel(packageManager))
                    .setIcon(activity.loadIcon(packageManager))
                    .setOnMenuItemClickListener(this);
        }
    }

    /**
     * The item id is the activity's index in the chooser.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ActivityHistoryChooser chooser = ActivityHistoryChooser.getInstance(this.context, this.historyFileName);
        Intent intent = chooser.chooseActivity(item.getItemId());
        if (intent != null) {
            this.context.startActivity(intent);
        }
        return true;
    }
}
