package com.mivorio.dev584538.app948331;

import android.os.Binder;

/**
 * A local binder that hands its service out to clients in the same process.
 */
public final class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
