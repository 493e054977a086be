/*
 * Handles a track info result. A non-empty result sets its title on the current item, rebuilds the
 * notification and notifies listeners. The pending track-info request is cleared in every case.
 */
package com.mivorio.dev274283.app265001;

final class TrackChangeListener implements TrackInfoListener {
    final AudioService service;

    TrackChangeListener(AudioService service) {
        this.service = service;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        if (info != null && info != TrackInfo.empty()) {
            AudioItemBuilder builder = new AudioItemBuilder(this.service.currentItem);
            // The title is used as given, with no check for null or empty.
            builder.title = info.getTitle();
            this.service.currentItem = builder.build();
            this.service.updateNotification(this.service.buildNotification());
            this.service.notifyMetadataChanged();
        }

        this.service.clearTrackInfoRequest();
    }
}
