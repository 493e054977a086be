package com.mivorio.dev274283.app265001;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The list screen's connection to the cache service. The list shows the cache states while bound.
 */
final class PodcastCacheServiceConnection implements ServiceConnection {
    final Podcast5295 podcast;

    PodcastCacheServiceConnection(Podcast5295 podcast) {
        this.podcast = podcast;
    }

    /**
     * Asks for the cache file; its LOADED broadcast starts the list's cache refresh.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        podcast.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        podcast.cacheBound = true;
        podcast.cacheBinding = false;
        if (podcast.cacheService != null) {
            podcast.cacheService.requestFile("Podcast5295_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
            if (adapter != null)
                adapter.setCacheStore(podcast.cacheService);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        podcast.cacheBound = false;
        podcast.cacheService = null;
    }
}
