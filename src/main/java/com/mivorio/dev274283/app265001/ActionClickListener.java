/*
 * Click handler that starts the episode's playback in whatever playMode the episode holds at the
 * moment of the click.
 */
package com.mivorio.dev274283.app265001;

import android.view.View;

final class ActionClickListener implements View.OnClickListener {
        final Podcast5295_Episode episode;
        
        ActionClickListener(Podcast5295_Episode episode) {
            this.episode = episode;
        }
        
        @Override
        public void onClick(View view) {
            episode.startPlayback(episode.playMode);
        }
    }
