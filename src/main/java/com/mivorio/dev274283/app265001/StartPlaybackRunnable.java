package com.mivorio.dev274283.app265001;

/**
 * Starts a live stream's player once its server has answered online, unless stop or reset came
 * meanwhile.
 */
final class StartPlaybackRunnable implements Runnable {
    final AudioService service;

    StartPlaybackRunnable(AudioService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (!service.playbackCancelled)
            service.preparePlayer();
    }
}
