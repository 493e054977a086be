/*
 * Click handler whose one action is to ask the episode to pause playback, whichever view was
 * clicked.
 */
package com.mivorio.dev274283.app265001;

import android.view.View;

final class ControlClickListener implements View.OnClickListener {
        final Podcast5295_Episode episode;
        
        ControlClickListener(Podcast5295_Episode episode) {
            this.episode = episode;
        }
        
        @Override
        public void onClick(View view) {
            episode.pausePlayback();
        }
    }
