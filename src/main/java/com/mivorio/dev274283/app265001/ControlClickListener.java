package com.mivorio.dev274283.app265001;

import android.view.View;

final class ControlClickListener implements View.OnClickListener {
        final Podcast5295_Episode episode;
        
        private ControlClickListener(Podcast5295_Episode episode) {
            this.episode = episode;
        }
        
        /**
         * The byte parameter is unused; this constructor only makes the private one callable from
         * other classes.
         */
        ControlClickListener(Podcast5295_Episode episode, byte unused) {
            this(episode);
        }
        
        @Override
        public void onClick(View view) {
            episode.pausePlayback();
        }
    }
