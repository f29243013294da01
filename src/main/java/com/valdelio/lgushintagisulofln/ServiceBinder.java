/*
 * Lets a client that gets this Binder from onBind cast it and call the service object directly.
 */
package com.valdelio.lgushintagisulofln;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public final class ServiceBinder<S> extends Binder {
    private final S service;

    ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
