package com.mivorio.dev274283.app265001;

/**
 * Answered on the main thread with a track's tags, or TrackInfo.empty().
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
