/*
 * Has the same signature as AsyncTask.cancel(boolean), which lets DeleteFileTask satisfy it.
 */
package com.mivorio.dev274283.app265001;

public interface Cancelable {
    boolean cancel(boolean mayInterruptIfRunning);
}
