package com.veltevex.hitin;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: the bound client reads the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
