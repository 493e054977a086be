/*
 * Binding callback that stores the bound cache service on AudioService and clears it on
 * disconnect. While connected, cacheServiceBound is true and cacheService is non-null.
 */
package com.mivorio.dev274283.app265001;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    final AudioService service;

    AudioServiceConnection(AudioService service) {
        this.service = service;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast works only if the binder is this app's in-process ServiceBinder; any other
        // binder would throw ClassCastException.
        ServiceBinder serviceBinder = (ServiceBinder)binder;
        AudioCacheService cacheService = (AudioCacheService)serviceBinder.getService();
        this.service.cacheService = cacheService;
        this.service.cacheServiceBound = true;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Android calls this when the service's process is lost unexpectedly, not on a normal
        // unbind.
        this.service.cacheServiceBound = false;
        this.service.cacheService = null;
    }
}
