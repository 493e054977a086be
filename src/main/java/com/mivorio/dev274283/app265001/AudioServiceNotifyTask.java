/*
 * Runnable holding a service and a path; each run asks that service for stream metadata on that
 * path.
 */
package com.mivorio.dev274283.app265001;

final class AudioServiceNotifyTask implements Runnable {
    final String path;
    final AudioService service;

    AudioServiceNotifyTask(AudioService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void run() {
        this.service.requestStreamMetadata(this.path);
    }
}
