/*
 * onBind can return one; a client in the same process casts the binder and calls getService to
 * reach the service directly.
 */
package com.cytenex.bestlagu.offline;

import android.os.Binder;

/**
 * A Binder for clients in this process: it hands back the service it was made with.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
