/*
 * Runnable that refreshes the episode's shown status from whichever services are bound, then
 * resyncs the episode's download items.
 */
package com.mivorio.dev274283.app265001;

final class CacheStateRefreshRunnable implements Runnable {
    final EpisodeAudioCacheServiceReceiver receiver;
    
    CacheStateRefreshRunnable(EpisodeAudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }
    
    @Override
    public void run() {
        // A playing or paused audio service takes precedence; only when it is neither, or not
        // bound, is the cache service's stored status for the current file shown; with neither
        // bound, no status is shown.
        if (receiver.episode.audioService != null) {
            if (receiver.episode.audioService.isPlaying()) {
                receiver.episode.showStatus(CacheState.PLAYING);
            } else if (receiver.episode.audioService.isPaused()) {
                receiver.episode.showStatus(CacheState.PAUSED);
            } else if (receiver.episode.cacheService != null) {
                receiver.episode.showStatus(receiver.episode.cacheService
                        .getStatus(receiver.episode.getCurrentFile()));
            }
        } else if (receiver.episode.cacheService != null) {
            receiver.episode.showStatus(receiver.episode.cacheService
                    .getStatus(receiver.episode.getCurrentFile()));
        }

        // Make sure chooser items are synced
        receiver.episode.updateDownloadItems();
    }
}
