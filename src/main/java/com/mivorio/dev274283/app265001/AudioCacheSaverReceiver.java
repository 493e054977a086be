/*
 * Handles saver results for the service. A result whose filename matches savingFile is forwarded
 * as a service event and clears the saving marker. Any file that requestFile queued in pendingFile
 * is then loaded. This completes a file switch: requestFile saves the current file first, and the
 * load starts here once that save ends, whether it was saved, cancelled or failed.
 */
package com.mivorio.dev274283.app265001;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Direct subscriber to cache saver broadcasts (saved, cancelled, error).<br>
 * Replays them as events to be distributed to the rest of the system.<br>
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    public AudioCacheSaverReceiver(AudioCacheService service){
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.mivorio.dev274283.app265001.AudioCacheSaver.broadcast.SAVED".equals(action)){
            String filename = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FILENAME");
            // Only the save last started by saveCache counts. A missing or different filename
            // drops the event with no state change.
            if(filename == null || !filename.equals(this.service.savingFile)) return;
            this.service.broadcastSaved(filename);
            this.service.saving = false;
            this.service.savingFile = "";
            // Example: with "a.dat" loaded, requestFile("b.dat") sets pendingFile to "b.dat" and
            // saves "a.dat". The SAVED event for "a.dat" lands here and starts loading "b.dat".
            if(this.service.pendingFile != null && this.service.pendingFile.length() > 0){
                this.service.loadCache(this.service.pendingFile);
                // loadCache already clears pendingFile when it starts that same file. This reset
                // also covers the case where loadCache skipped it because it was already loading.
                this.service.pendingFile = "";
            }
        }else if("com.mivorio.dev274283.app265001.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
            String filename = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FILENAME");
            if(filename == null || !filename.equals(this.service.savingFile)) return;
            // A cancelled save still frees the saving marker and lets the queued load go ahead.
            this.service.broadcastCancelled(filename);
            this.service.saving = false;
            this.service.savingFile = "";
            if(this.service.pendingFile != null && this.service.pendingFile.length() > 0){
                this.service.loadCache(this.service.pendingFile);
                this.service.pendingFile = "";
            }
        }else if("com.mivorio.dev274283.app265001.AudioCacheSaver.broadcast.ERROR".equals(action)){
            String filename = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FILENAME");
            if(filename == null || !filename.equals(this.service.savingFile)) return;
            // The error event sent out carries no filename, and the queued load still runs.
            this.service.broadcastError();
            this.service.saving = false;
            this.service.savingFile = "";
            if(this.service.pendingFile != null && this.service.pendingFile.length() > 0){
                this.service.loadCache(this.service.pendingFile);
                this.service.pendingFile = "";
            }
        }
    }
}
