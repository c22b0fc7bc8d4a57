/*
 * Hands a client in the same process the service object itself, so it can call the service
 * directly after binding.
 */
package com.norverex.romadhonaikhodijah;

import android.os.Binder;

// The binder a bound client gets: it hands the client the service.
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
