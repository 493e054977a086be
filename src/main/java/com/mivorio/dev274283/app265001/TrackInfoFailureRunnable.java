package com.mivorio.dev274283.app265001;

import android.widget.Toast;

/**
 * Class for cleanly closing dialogs and returning to show failure toast
 *
 */
final class TrackInfoFailureRunnable implements Runnable
{
    final Podcast5295 podcast;
    
    /**
     * Create failure toast runnable
     * 
     * @param podcast Podcast5295 instance
     */
    TrackInfoFailureRunnable(Podcast5295 podcast)
    {
        this.podcast = podcast;
    }
    
    /**
     * Removes only dialog 3 and shows a toast. The info dialog is not opened and the info fields
     * keep their values.
     */
    @Override
    public void run() {
        // The track info couldn't be loaded
        podcast.removeDialog(3);
        Toast.makeText(podcast, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
