package com.mivorio.dev274283.app265001;

/**
 * Attached to a map that came from the loader; broadcasts each state change through the service.
 */
final class LoaderCacheListener implements CacheListener {
    final AudioCacheLoaderReceiver receiver;

    LoaderCacheListener(AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onStatusChanged(String id, CacheState status) {
        receiver.service.broadcastStatusChange(id, status);
    }
}
