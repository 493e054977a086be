package com.mivorio.dev274283.app265001;

/**
 * The list screen's progress tick: shows the service's position while it plays this list.
 */
final class PlaylistCallback implements Runnable {
    final Podcast5295 podcast;

    PlaylistCallback(Podcast5295 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void run() {
        if (podcast.seekBar != null && podcast.isPlayingThisPlaylist())
            podcast.seekBar.setProgress(podcast.audioService.getPosition());
    }
}
