/*
 * Runnable that calls refreshProgress on the service it holds, once per run.
 */
package com.mivorio.dev274283.app265001;

final class AudioServiceUpdateTask implements Runnable {
    final AudioService service;

    AudioServiceUpdateTask(AudioService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        this.service.refreshProgress();
    }
}
