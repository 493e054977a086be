package com.mivorio.dev274283.app265001;

/**
 * Attached by the service to its own map; broadcasts each state change.
 */
final class ServiceCacheListener implements CacheListener {
    final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public final void onStatusChanged(String id, CacheState status) {
        service.broadcastStatusChange(id, status);
    }
}
