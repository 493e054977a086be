package com.mivorio.dev274283.app265001;

/**
 * One running download: where progress goes, and the cancel flag DownloadHelper polls.
 */
final class DownloadTask {
    final FileDownloader downloader;
    final String uri;
    volatile boolean cancelled;

    DownloadTask(FileDownloader downloader, String uri) {
        this.downloader = downloader;
        this.uri = uri;
    }
}
