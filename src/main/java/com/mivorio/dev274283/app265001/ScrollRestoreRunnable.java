package com.mivorio.dev274283.app265001;

import android.widget.ScrollView;

/**
 * Runnable for restoring the saved scroll position of a ScrollView.
 *
 */
final class ScrollRestoreRunnable implements Runnable {
    final Podcast5295 podcast;
    final ScrollView scrollView;
    
    ScrollRestoreRunnable(Podcast5295 podcast, ScrollView scrollView) {
        this.podcast = podcast;
        this.scrollView = scrollView;
    }

    /**
     * Only the vertical position is restored; the horizontal scroll is always set to 0.
     */
    @Override
    public void run() {
        scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }
}
