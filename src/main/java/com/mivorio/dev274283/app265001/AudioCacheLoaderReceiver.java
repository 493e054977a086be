/*
 * Turns loader results into service state and outgoing cache events. Each result's filename is
 * checked against the service's loadingFile, then the service fields are updated and the matching
 * service broadcast method is called. A result for any other file, or with no filename, is
 * dropped, so only the load that loadCache last started can change the service's state.
 */
package com.mivorio.dev274283.app265001;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Direct subscriber to cache loader broadcasts (loaded, cancelled, error).<br>
 * Replays them as events to be distributed to the rest of the system.<br>
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    /**
     * This is the service whose package-private fields this receiver reads and writes directly. It
     * is the instance that builds and registers this receiver in its onCreate.
     */
    final AudioCacheService service;
    public AudioCacheLoaderReceiver(AudioCacheService service){
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.mivorio.dev274283.app265001.AudioCacheLoader.broadcast.LOADED".equals(action)){
            String filename = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FILENAME");
            // Stale results are ignored. If loadCache has since started another file, loadingFile
            // no longer matches and this event changes nothing.
            if(filename == null || !filename.equals(this.service.loadingFile)) return;
            this.service.loadedFile = filename;
            // The parceled map replaces the service's whole cache, so items held in memory before
            // the load are dropped unless the file contained them.
            this.service.cache = ((AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev274283.app265001.extra.AUDIO_CACHE"));
            if(filename.equals(this.service.pendingFile)) this.service.pendingFile = "";
            // The new map needs its own listener, because the listener attached in the service's
            // onCreate belongs to the map that was just replaced.
            this.service.cache.setListener(new LoaderCacheListener(this));
            this.service.broadcastLoaded(filename);
            this.service.loading = false;
            this.service.loadingFile = "";
        }else if("com.mivorio.dev274283.app265001.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
            String filename = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FILENAME");
            if(filename == null || !filename.equals(this.service.loadingFile)) return;
            // Cancel and error leave cache, loadedFile and pendingFile unchanged, and only reset
            // the loading marker.
            this.service.broadcastCancelled(filename);
            this.service.loading = false;
            this.service.loadingFile = "";
        }else if("com.mivorio.dev274283.app265001.AudioCacheLoader.broadcast.ERROR".equals(action)){
            String filename = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FILENAME");
            if(filename == null || !filename.equals(this.service.loadingFile)) return;
            this.service.broadcastError();
            this.service.loading = false;
            this.service.loadingFile = "";
        }
    }
}
