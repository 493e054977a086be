/*
 * Calls notifyDataSetChanged on the list screen's adapter so visible rows rebind to current data;
 * while no adapter is set, it does nothing.
 */
package com.mivorio.dev274283.app265001;

import android.widget.BaseAdapter;

/**
 * Redraws the list.
 */
final class UpdateRunnable implements Runnable {
    final Podcast5295 podcast;

    UpdateRunnable(Podcast5295 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void run() {
        BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
