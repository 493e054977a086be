package com.mivorio.dev274283.app265001;

/**
 * Handles an ICY metadata result. It takes the primary title, or else the fallback, as the current
 * item's title when it differs from the one shown. It then schedules the next metadata request,
 * stops rescheduling after a set number of failures, and always asks for track info at the end.
 */
final class StreamRetryCallback implements IcyMetadataListener {
    final AudioService service;

    StreamRetryCallback(AudioService service) {
        this.service = service;
    }

    @Override
    public final void onIcyMetadata(String title, String fallbackTitle) {
        // The default wait is 10 s. A success interval replaces it only if it is at least 10000
        // ms, so an interval of 5000 ms would leave 10000.
        long delay = 10000L;
        boolean onWifi = NetworkUtils.isWifiConnected(this.service);
        long successDelay;
        long retryDelay;
        if (onWifi) {
            successDelay = AudioService.METADATA_INTERVAL_WIFI;
        } else {
            successDelay = AudioService.METADATA_INTERVAL_MOBILE;
        }

        if (successDelay >= 10000L) {
            delay = successDelay;
        }

        // A title is usable when it is non-null, non-empty and not "unspecified" in any letter
        // case.
        if (title != null && !"".equals(title) && !"unspecified".equalsIgnoreCase(title)) {
            if (this.service.currentItem == null || !title.equals(this.service.currentItem.getDisplayTitle())) {
                AudioItemBuilder builder = new AudioItemBuilder(this.service.currentItem);
                builder.title = title;
                this.service.currentItem = builder.build();
                this.service.updateNotification(this.service.buildNotification());
                this.service.notifyMetadataChanged();
            }

            // Once a real ICY title has arrived, any pending Shoutcast request is dropped.
            this.service.clearShoutcastRequest();
        } else {
            if (fallbackTitle != null && !"".equals(fallbackTitle) && !"unspecified".equalsIgnoreCase(fallbackTitle)) {
                if (this.service.currentItem == null || !fallbackTitle.equals(this.service.currentItem.getDisplayTitle())) {
                    AudioItemBuilder builder = new AudioItemBuilder(this.service.currentItem);
                    builder.title = fallbackTitle;
                    this.service.currentItem = builder.build();
                    this.service.updateNotification(this.service.buildNotification());
                    this.service.notifyMetadataChanged();
                }
            }

            // The failure count goes up even when the fallback title was used, and nothing in this
            // method resets it.
            ++this.service.metadataFailureCount;
            if (onWifi) {
                retryDelay = AudioService.METADATA_RETRY_INTERVAL_WIFI;
            } else {
                retryDelay = AudioService.METADATA_RETRY_INTERVAL_MOBILE;
            }

            // The retry wait is capped at one minute; for example, 90000 becomes 60000.
            if (retryDelay > 60000L) {
                retryDelay = 60000L;
            }

            delay = retryDelay;
        }

        // Clears any pending metadata request so that at most one is scheduled below.
        this.service.clearMetadataRequest();
        int maxRetries;
        if (onWifi) {
            maxRetries = AudioService.MAX_METADATA_RETRIES_WIFI;
        } else {
            maxRetries = AudioService.MAX_METADATA_RETRIES_MOBILE;
        }

        // Rescheduling stops once the failure count reaches the limit. With a limit of 3, no
        // request is scheduled after the third failure; successes do not count toward it.
        if (this.service.metadataFailureCount < maxRetries) {
            this.service.scheduleMetadataRequest(this.service.currentItem.getStreamUrl(), delay);
        }

        // Track info is requested on every result, even after metadata retries have stopped.
        this.service.requestTrackInfo();
    }
}
