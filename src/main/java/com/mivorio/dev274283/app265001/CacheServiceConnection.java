package com.mivorio.dev274283.app265001;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Class for establishing and maintaining connection between activity and cache service
 */
final class CacheServiceConnection implements ServiceConnection {
    final Podcast5295_Episode episode;
    
    CacheServiceConnection(Podcast5295_Episode episode) {
        this.episode = episode;
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        episode.cacheService = (AudioCacheService) ((ServiceBinder) binder)
                .getService();
        // cacheBound is set even when getService returns null.
        episode.cacheBound = true;

        if (episode.cacheService != null) {
            // Hand the cache file name to the cache service
            episode.cacheService.requestFile("Podcast5295_cache.dat");

            if (episode.playlist != null) {
                // Update the current item's status
                AudioItem item = episode.playlist
                        .getItem(episode.trackIndex);
                // A null item skips the status and progress updates, but the download items are
                // still refreshed.
                if (item != null) {
                    episode.updateStatusFor(item.getId());

                    // Only update progress display if we aren't actively
                    // playing
                    boolean active = false;
                    if (episode.audioService != null) {
                        active = episode.playlist
                                .hasSameId(episode.audioService
                                        .getPlaylist())
                                && episode.audioService.getTrackIndex() == episode.trackIndex;
                    }
                    // Stored progress is shown only when the service is not on this track, so it
                    // does not overwrite the live position.
                    if (!active)
                        episode.updateProgressFor(item
                                .getId());
                }

                // Update the available items
                episode.updateDownloadItems();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        episode.cacheBound = false;
        episode.cacheService = null;
    }

}
