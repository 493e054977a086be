/*
 * Each run flips the episode's current-time text between visible and invisible, keyed on the
 * restored flag.
 */
package com.mivorio.dev274283.app265001;

import android.view.View;

final class ToggleVisibilityRunnable implements Runnable {
    final Podcast5295_Episode episode;

    ToggleVisibilityRunnable(Podcast5295_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void run() {
        if (episode.currentTimeText != null) {
            if (episode.restored) {
                episode.currentTimeText.setVisibility(View.VISIBLE);
            } else {
                episode.currentTimeText.setVisibility(View.INVISIBLE);
            }

            // Inverting the flag makes the next run take the other branch; without the text view
            // nothing changes.
            episode.restored = !episode.restored;
        }
    }

}
