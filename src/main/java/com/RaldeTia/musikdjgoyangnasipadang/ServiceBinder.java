/*
 * Gives bound local-service clients a weak reference to the service, so the binder's reference
 * alone does not keep the service from being collected.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; they read the service through the weak reference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
