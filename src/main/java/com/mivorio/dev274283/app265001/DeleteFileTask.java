/*
 * AsyncTask that deletes the file at the first path given to execute on a background thread. It
 * then reports on the main thread whether the delete succeeded. If the task was cancelled, the
 * callback is dropped and no result is reported.
 */
package com.mivorio.dev274283.app265001;

import android.os.AsyncTask;

import java.io.File;

final class DeleteFileTask extends AsyncTask implements Cancelable {
    private DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        String[] paths = (String[])params;
        File file = new File(paths[0]);
        boolean deleted;
        // If the task is cancelled before the background work starts, nothing is deleted and the
        // result is false.
        if (!this.isCancelled()) {
            deleted = file.delete();
        } else {
            deleted = false;
        }

        return deleted;
    }

    @Override
    protected final void onCancelled() {
        // Clears the callback so that a cancelled task never calls back.
        this.callback = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        boolean deleted = (Boolean)result;
        if (!this.isCancelled()) {
            if (this.callback != null) {
                this.callback.onResult(deleted);
            }

        }
    }
}
