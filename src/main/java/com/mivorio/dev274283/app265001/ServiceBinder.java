package com.mivorio.dev274283.app265001;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself; works only within the process.
 */
final class ServiceBinder extends Binder {
    private final Service service;

    ServiceBinder(Service service) {
        this.service = service;
    }

    Service getService() {
        return service;
    }
}
