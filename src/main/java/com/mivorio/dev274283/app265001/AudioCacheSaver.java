/*
 * Runs on the IntentService worker thread. It takes the AudioCacheMap parcelled in the AUDIO_CACHE
 * extra and writes it with AudioCacheMap.writeTo to the named private file, replacing any earlier
 * content. It then broadcasts SAVED or ERROR with FILENAME echoed back. AudioCacheLoader reads the
 * same format.
 */
package com.mivorio.dev274283.app265001;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to a file in the app's files folder and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev274283.app265001.extra.AUDIO_CACHE");
        // Starts as SAVED; an IOException while opening, writing or closing switches it to ERROR,
        // and one result broadcast follows either way.
        String action = "com.mivorio.dev274283.app265001.AudioCacheSaver.broadcast.SAVED";
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                cache.writeTo(out);
            } finally {
                // Closing flushes the buffered bytes to the file, and a failure there also reports
                // ERROR.
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev274283.app265001.AudioCacheSaver.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev274283.app265001.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
