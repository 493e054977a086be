package com.mivorio.dev274283.app265001;

/**
 * Answered on the main thread with a stream's Shoutcast status, or ShoutcastInfo.empty().
 */
interface ShoutcastInfoListener {
    void onShoutcastInfo(ShoutcastInfo info);
}
