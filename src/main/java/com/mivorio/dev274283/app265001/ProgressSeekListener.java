/*
 * Seek bar listener that acts only on user drags while the audio service is bound: it seeks the
 * service, updates the shown time and records the progress in the cache.
 */
package com.mivorio.dev274283.app265001;

import android.widget.SeekBar;

final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
        final Podcast5295_Episode episode;
        
        ProgressSeekListener(Podcast5295_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            if (fromUser && episode.audioService != null) {
                // Only seek if the service is playing this episode's track
                boolean active = (episode.playlist != null
                	&& episode.playlist.hasSameId(episode.audioService.getPlaylist()));
                // The service seeks only when it holds this episode's playlist and track;
                // otherwise only the display and cached progress change.
                if(active && episode.audioService.getTrackIndex() == episode.trackIndex) {
                	episode.audioService.seekTo(progress);
                }
                // Time text and cached progress update even for an inactive track, so a position
                // can be chosen before playback.
                episode.setCurrentTime(TimeFormat.formatMillis(progress));
                
                // Update cache data to show progress
                if(episode.cacheService != null)
                	episode.cacheService.setProgress(episode.getCurrentFile(), progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
