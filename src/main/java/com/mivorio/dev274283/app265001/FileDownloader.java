/*
 * Downloads files one intent at a time on the IntentService worker thread. It reads the source
 * URI, destination, accept header, rejected MIME types and overwrite flag from intent extras, and
 * reports each stage as a broadcast. onHandleIntent checks the extras and calls downloadFile,
 * which resolves the destination, holds a Wi-Fi lock and hands the transfer to DownloadHelper
 * along with a DownloadTask that carries its own cancel flag. Cancel requests arrive through
 * onStartCommand on the main thread and set both flags. Once the download returns, the shared
 * cancelled flag decides whether a cancelled or a downloaded broadcast follows.
 */
package com.mivorio.dev274283.app265001;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written on the main thread and read on the worker thread, so volatile makes the write
     * visible; it is never reset to false within an instance.
     */
    private volatile boolean cancelled;
    /**
     * URI of the intent being handled, compared against cancel requests in onStartCommand.
     */
    private volatile String currentUri;
    DownloadTask task;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept, and null on null
     * arguments or an IOException; throws IllegalArgumentException if no filename can be derived.
     */
    private File downloadFile(String uri, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (uri == null || to == null) { return null; }

        File toFile = new File(to);
        // if the to path is a directory, infer filename and add it to path
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException("Could not determine filename.");
            } else {
                toFile = new File(toFile, filename);
            }
        }
        // With overwrite false and an existing file, no network request is made and no downloading
        // broadcast is sent; the caller still reports it as downloaded.
        if (overwrite || !toFile.exists()) {
            File toReturn = toFile;

            WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {

                if (wifiLock != null) {
                    // Not reference-counted, so the single release in finally fully undoes the
                    // acquire.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // don't crash if wifi isn't available. just keep going.
                        e.printStackTrace();
                    }
                }

                String toPath = toFile.getAbsolutePath();
                // Sent before the transfer so listeners learn the resolved path, including any
                // inferred filename.
                broadcastDownloading(uri, toPath);

                // Kept in a field so onStartCommand and onDestroy can flag this transfer while it
                // runs.
                task = new DownloadTask(this, uri);
                DownloadHelper.download(uri, toFile, acceptHeader, unacceptableMimeTypes, task);

            } catch (IOException e) {
                e.printStackTrace();
                // The message may be null when the exception carries none.
                broadcastError(uri, e.getMessage());
                toReturn = null;
            } finally {
                // isHeld guards the case where acquire threw and the lock was never taken.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }

            return toReturn;
        } else {
            return toFile;
        }
    }

    private void broadcastCancelled(String uri) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev274283.app265001.FileDownloader.broadcast.CANCELLED");
        i.putExtra("com.mivorio.dev274283.app265001.extra.FROM_URI", uri);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        this.sendBroadcast(i);
    }

    private void broadcastDownloading(String uri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev274283.app265001.FileDownloader.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev274283.app265001.extra.FROM_URI", uri);
        i.putExtra("com.mivorio.dev274283.app265001.extra.TO_PATH", toPath);
        this.sendBroadcast(i);
    }

    private void broadcastError(String uri, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev274283.app265001.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev274283.app265001.extra.FROM_URI", uri);
        i.putExtra("com.mivorio.dev274283.app265001.extra.ERROR_MESSAGE", errorMessage);
        this.sendBroadcast(i);
    }

    /**
     * Package-private rather than private like the other broadcasts, so other classes in this
     * package can report progress.
     */
    final void broadcastProgress(String uri, long progressBytes, long totalBytes) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev274283.app265001.FileDownloader.broadcast.PROGRESS");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev274283.app265001.extra.FROM_URI", uri);
        i.putExtra("com.mivorio.dev274283.app265001.extra.PROGRESS_BYTES", progressBytes);
        i.putExtra("com.mivorio.dev274283.app265001.extra.TOTAL_BYTES", totalBytes);
        this.sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // Stops an in-flight transfer when the service is torn down.
        cancelled = true;
        if (task != null) {
            task.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.currentUri = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FROM_URI");
        String to = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev274283.app265001.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev274283.app265001.extra.OVERWRITE", true);

        if (currentUri != null && to != null) {
            File downloadedFile = downloadFile(currentUri, to, acceptHeader, unacceptableMimeTypes, overwrite);
            // Checked before the result, so a cancelled transfer is reported as cancelled even if
            // a file was returned.
            if (cancelled) {
                broadcastCancelled(currentUri);
            } else if (downloadedFile != null) {
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev274283.app265001.extra.AUTOPLAY", false);
                broadcastDownloaded(currentUri, downloadedFile.getAbsolutePath(), autoplay);
            }
        } else {
            // currentUri may itself be null here.
            broadcastError(currentUri, "Invalid Parameters");
        }
    }

    private void broadcastDownloaded(String uri, String toPath, boolean autoplay) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev274283.app265001.FileDownloader.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev274283.app265001.extra.FROM_URI", uri);
        i.putExtra("com.mivorio.dev274283.app265001.extra.TO_PATH", toPath);
        i.putExtra("com.mivorio.dev274283.app265001.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev274283.app265001.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FROM_URI");
                // A null URI cancels whatever is running, an empty string matches nothing, and any
                // other URI must equal currentUri; a URI still waiting in the queue is not
                // matched.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(currentUri))) {
                    cancelled = true;
                    if (task != null) {
                        task.cancelled = true;
                    }
                    broadcastCancelled(currentUri);
                    this.stopSelf();
                }
            }
        }
        // Called for every intent, so a CANCEL intent is also queued for onHandleIntent like any
        // other.
        return super.onStartCommand(intent, flags, startId);
    }
}
