/*
 * Runnable holding a service and a path; each run asks that service for Shoutcast info on the
 * path.
 */
package com.mivorio.dev274283.app265001;

final class AudioServiceLoadTask implements Runnable {
    final String path;
    final AudioService service;

    AudioServiceLoadTask(AudioService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void run() {
        this.service.requestShoutcastInfo(this.path);
    }
}
