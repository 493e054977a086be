package com.mivorio.dev274283.app265001;

/**
 * Where a track is played from: a remote file (URI), a bundled asset, a file on the device or a
 * live stream. The names are used in R.array.Podcast5295_track_types and the saved playlist.
 */
enum AudioSourceType {
    URI,
    ASSET,
    FILE,
    STREAM;

    boolean isLiveStream() {
        return this == STREAM;
    }

    boolean isLocal() {
        return this == ASSET || this == FILE;
    }
}
