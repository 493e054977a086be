package com.mivorio.dev274283.app265001;

/**
 * Answered on the main thread with the stream's StreamTitle (null when none) and its station name
 * (icy-name) as the fallback.
 */
interface IcyMetadataListener {
    void onIcyMetadata(String title, String fallbackTitle);
}
