/*
 * Handles a Shoutcast now-playing result. A non-empty song title that differs from the current one
 * replaces the current item's title, updates the notification and notifies listeners. While usable
 * info keeps arriving, the next Shoutcast poll is rescheduled. Otherwise polling falls back to
 * stream metadata for the current source.
 */
package com.mivorio.dev274283.app265001;

final class StreamMetadataListener implements ShoutcastInfoListener {
    final AudioService service;

    StreamMetadataListener(AudioService service) {
        this.service = service;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // Clears the pending request first so that a new one can be scheduled below.
        this.service.clearShoutcastRequest();
        String songTitle;
        if (info != null && info != ShoutcastInfo.empty() && (songTitle = info.getSongTitle()) != null && !"".equals(songTitle)) {
            // If the title is unchanged, no item is rebuilt and no notification is sent.
            if (this.service.currentItem == null || !songTitle.equals(this.service.currentItem.getDisplayTitle())) {
                AudioItemBuilder builder = new AudioItemBuilder(this.service.currentItem);
                builder.title = songTitle;
                this.service.currentItem = builder.build();
                this.service.updateNotification(this.service.buildNotification());
                this.service.notifyMetadataChanged();
            }

            // The wait before the next poll depends on whether Wi-Fi is connected.
            long delay;
            if (NetworkUtils.isWifiConnected(this.service)) {
                delay = AudioService.SHOUTCAST_INTERVAL_WIFI;
            } else {
                delay = AudioService.SHOUTCAST_INTERVAL_MOBILE;
            }

            this.service.scheduleShoutcastRequest(this.service.currentItem.getStreamUrl(), delay);
        } else {
            // No usable Shoutcast info: fall back to the stream's own metadata
            if (this.service.streamSource != null) {
                this.service.requestStreamMetadata(this.service.streamSource.getUrl());
            }

        }
    }
}
