/*
 * Applies downloader results to the service's cache and re-announces them. DOWNLOADING and
 * DOWNLOADED set the item's status and emit the matching service broadcasts. CANCELLED only sets
 * the status, and ERROR sets the status and emits an error broadcast. Each event is keyed by the
 * FROM_URI extra and is dropped when that key is empty or not present in the cache.
 */
package com.mivorio.dev274283.app265001;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Direct subscriber to file downloader broadcasts (downloading, downloaded, etc).<br>
 * Updates the cache and replays them as events to be distributed to the rest of the system.<br>
 */
public class FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Reads service.cache directly rather than through the null-checked wrappers. This receiver is
     * unregistered in onDestroy before cache is set to null.
     */
    final AudioCacheService service;
    public FileDownloaderReceiver(AudioCacheService service){
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.mivorio.dev274283.app265001.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String key = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FROM_URI");
            // Items not in the current map are ignored, for example uris from before a different
            // cache file was loaded.
            if(key == null || key.length() <= 0 || !this.service.cache.contains(key)) return;
                String filePath = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.TO_PATH");
                this.service.cache.setStatus(key, CacheState.DOWNLOADING);
                this.service.broadcastDownloading(key, filePath);
        }
        // This is a separate if rather than else-if. Because the actions differ, at most one
        // branch runs per event.
        if("com.mivorio.dev274283.app265001.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String key = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FROM_URI");
            if(key == null || key.length() <= 0 || !this.service.cache.contains(key)) return;
                String filePath = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.TO_PATH");
                // Sets the cached flag that download and deleteFile later check. The status
                // becomes DOWNLOADED here, not READY.
                this.service.cache.setCached(key, true);
                this.service.cache.setStatus(key, CacheState.DOWNLOADED);
                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev274283.app265001.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(key, filePath, autoPlay);
        } else if("com.mivorio.dev274283.app265001.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String key = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FROM_URI");
            if(key == null || key.length() <= 0 || !this.service.cache.contains(key)) return;
                // A cancel only changes the status. No service broadcast is sent, and the cached
                // flag is left as it was.
                this.service.cache.setStatus(key, CacheState.CANCELLED);
        } else if("com.mivorio.dev274283.app265001.FileDownloader.broadcast.ERROR".equals(action)) {
            String key = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FROM_URI");
            if(key == null || key.length() <= 0 || !this.service.cache.contains(key)) return;
                this.service.cache.setStatus(key, CacheState.ERROR);
                String error = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.ERROR_MESSAGE");
                // With no message, a generic error with an empty FILE goes out. With a message,
                // the message text itself is sent as the FILE extra, not the uri.
                if(error == null || error.length() <= 0){
                    this.service.broadcastError();
                } else {
                    this.service.broadcastFileError(error);
                }
        }
    }
}
