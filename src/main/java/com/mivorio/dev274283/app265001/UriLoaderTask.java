package com.mivorio.dev274283.app265001;

import android.os.AsyncTask;

/**
 * Loads the track info of a URI, such as a live stream's, in the background.
 */
final class UriLoaderTask extends AsyncTask<String, Void, TrackInfo> implements Cancelable {
    private final TrackInfoCallback callback;

    UriLoaderTask(TrackInfoCallback callback) {
        this.callback = callback;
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
        this.callback.onInfoLoaded(info);
    }
}
