package com.mivorio.dev274283.app265001;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads the track info of a bundled asset in the background, and closes the asset.
 * TrackInfo.empty() when its tags can't be read.
 */
final class AssetLoaderTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements Cancelable {
    private final TrackInfoCallback callback;

    AssetLoaderTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free
            }
            try {
                descriptor.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }

    /**
     * Not called once the task is cancelled.
     */
    @Override
    protected void onPostExecute(TrackInfo info) {
        this.callback.onInfoLoaded(info);
    }
}
