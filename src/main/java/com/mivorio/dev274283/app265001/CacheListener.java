package com.mivorio.dev274283.app265001;

/**
 * Told by the cache when an item's state changes.
 */
interface CacheListener {
    void onStatusChanged(String id, CacheState status);
}
