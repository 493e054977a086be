/*
 * Lists the cache states, each tied to a string resource id that getLabel turns into status-line
 * text. CacheItem parcels a state by its constant name, so renaming a constant breaks restoring
 * it.
 */
package com.mivorio.dev274283.app265001;

import android.content.Context;

/**
 * State of a cached episode: download progress and playback, as shown in the status line.
 */
enum CacheState {
    NONE(R.string.cache_state_none),
    READY(R.string.cache_state_ready),
    QUEUED(R.string.cache_state_queued),
    DOWNLOADING(R.string.cache_state_downloading),
    DOWNLOADED(R.string.cache_state_downloaded),
    PLAYING(R.string.cache_state_playing),
    STREAMING(R.string.cache_state_streaming),
    PAUSED(R.string.cache_state_paused),
    STOPPED(R.string.cache_state_stopped),
    CANCELLED(R.string.cache_state_cancelled),
    ERROR(R.string.cache_state_error);

    private final int labelId;

    CacheState(int labelId) {
        this.labelId = labelId;
    }

    /**
     * Only the resource id is stored, so a Context is needed to get the text in the current
     * locale.
     */
    String getLabel(Context context) {
        return context.getString(labelId);
    }
}
