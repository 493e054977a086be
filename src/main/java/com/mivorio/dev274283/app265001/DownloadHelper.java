package com.mivorio.dev274283.app265001;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
final class DownloadHelper {
    private static final long PROGRESS_INTERVAL_MS = 500;

    private DownloadHelper() {
    }

    /**
     * Writes to the target path plus ".tmp" and renames it to toFile when complete. A response whose
     * MIME type (without parameters) is listed in unacceptableMimeTypes, or an HTTP error, throws
     * IOException before anything is written. Progress goes out through the task's downloader.
     * When task.cancelled is seen, the partial file is deleted and the method returns quietly.
     */
    static void download(String uri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadTask task) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type: " + mimeType);
                }
            }
            long total = Math.max(0, connection.getContentLength());
            File tempFile = new File(toFile.getPath() + ".tmp");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            long done = 0;
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long lastProgress = 0;
                int read;
                while (!task.cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        task.downloader.broadcastProgress(task.uri, done, total);
                    }
                }
                complete = !task.cancelled;
            } finally {
                out.close();
                in.close();
                // A cancelled or failed download keeps no file.
                if (!complete) tempFile.delete();
            }
            if (!complete) return;
            task.downloader.broadcastProgress(task.uri, done, total);
            if (!tempFile.renameTo(toFile)) {
                tempFile.delete();
                throw new IOException("Could not write " + toFile.getPath());
            }
        } finally {
            connection.disconnect();
        }
    }
}
