/*
 * Runs on the IntentService worker thread. It reads the named private file into an AudioCacheMap
 * through AudioCacheMap.readFrom, then broadcasts LOADED with the map, or ERROR with only the file
 * name. Both broadcasts echo the FILENAME extra so receivers can tell which request answered.
 */
package com.mivorio.dev274283.app265001;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder and answers LOADED with the map under
 * AUDIO_CACHE, or ERROR. A file not saved yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FILENAME");
        AudioCacheMap cache;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                cache = AudioCacheMap.readFrom(in);
            } finally {
                // Closing in finally frees the file even when readFrom throws part way through a
                // truncated file, and the IOException still reaches the catch below.
                in.close();
            }
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException one, since FileNotFoundException is
            // its subclass; swapping them would turn a missing file into ERROR.
            cache = new AudioCacheMap();
        } catch (IOException e) {
            e.printStackTrace();
            Intent error = new Intent("com.mivorio.dev274283.app265001.AudioCacheLoader.broadcast.ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra("com.mivorio.dev274283.app265001.extra.FILENAME", filename);
            sendBroadcast(error);
            return;
        }
        Intent loaded = new Intent("com.mivorio.dev274283.app265001.AudioCacheLoader.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.mivorio.dev274283.app265001.extra.FILENAME", filename);
        loaded.putExtra("com.mivorio.dev274283.app265001.extra.AUDIO_CACHE", cache);
        sendBroadcast(loaded);
    }
}
