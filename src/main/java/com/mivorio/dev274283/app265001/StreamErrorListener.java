/*
 * Handles the Shoutcast check made before playback starts. A missing or empty result, an offline
 * stream, or cancelled playback each shows an error. Otherwise it posts the start of playback,
 * takes the playback locks and starts now-playing polling.
 */
package com.mivorio.dev274283.app265001;

final class StreamErrorListener implements ShoutcastInfoListener {
    final AudioService service;

    StreamErrorListener(AudioService service) {
        this.service = service;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // empty() is compared by identity, so only that shared instance counts as empty.
        if (info == null || info == ShoutcastInfo.empty()) {
            this.service.showError(this.service.getString(R.string.error_accessing_audio_file));
        } else if (!info.isOnline()) {
            this.service.showError(this.service.getString(R.string.shoutcast_stream_offline));
        } else if (!this.service.playbackCancelled) {
            // Playback starts 100 ms after this post, not on the spot.
            this.service.handler.postDelayed(this.service.startPlaybackRunnable, 100L);
            this.service.playbackLocks.acquire();
            this.service.startNowPlayingPolling();
        } else {
            this.service.showError(this.service.getString(R.string.error_accessing_audio_file));
        }

    }
}
