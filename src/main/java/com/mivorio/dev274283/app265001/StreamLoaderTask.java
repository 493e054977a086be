package com.mivorio.dev274283.app265001;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads the track info of a file (a path or file:// URI) in the background, through a stream
 * opened on it, or of a remote URI through the retriever with that URL. TrackInfo.empty() when the
 * file can't be opened or its tags can't be read.
 */
final class StreamLoaderTask extends AsyncTask<String, Void, TrackInfo> implements Cancelable {
    private final TrackInfoCallback callback;

    StreamLoaderTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        Uri uri = Uri.parse(uris[0]);
        if (uri.getScheme() != null && !"file".equals(uri.getScheme()))
            return TrackInfo.retrieve(uris[0]);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (FileInputStream in = new FileInputStream(uri.getPath())) {
            retriever.setDataSource(in.getFD());
            return TrackInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free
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
