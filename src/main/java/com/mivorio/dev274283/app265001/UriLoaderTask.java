package com.mivorio.dev274283.app265001;

import android.os.AsyncTask;

/**
 * Loads the track info of a URI, such as a live stream's, in the background, for the info dialog's
 * callback or for AudioService's listener (TrackInfo.request).
 */
final class UriLoaderTask extends AsyncTask<String, Void, TrackInfo> implements Cancelable {
    private final TrackInfoCallback callback;
    private final TrackInfoListener listener;

    UriLoaderTask(TrackInfoCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    UriLoaderTask(TrackInfoListener listener) {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return TrackInfo.retrieve(uris[0]);
    }

    /**
     * Not called once the task is cancelled.
     */
    @Override
    protected void onPostExecute(TrackInfo info) {
        if (this.callback != null)
            this.callback.onInfoLoaded(info);
        else
            this.listener.onTrackInfo(info);
    }
}
