package com.mivorio.dev274283.app265001;

/**
 * Told on the main thread when a loader task has read a track's info.
 */
interface TrackInfoCallback {
    void onInfoLoaded(TrackInfo info);
}
