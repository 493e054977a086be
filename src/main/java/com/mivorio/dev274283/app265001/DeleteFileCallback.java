/*
 * Receives the delete result; AsyncTask delivers it on the main thread.
 */
package com.mivorio.dev274283.app265001;

public interface DeleteFileCallback {
    void onResult(boolean deleted);
}
