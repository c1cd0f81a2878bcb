/*
 * Holds the service only through a weak reference, so a client keeping the binder does not keep
 * the service alive; get() may return null.
 */
package com.Mivorio.suara.mobilelegend;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder AudioService and AudioCacheService return: it hands a bound client its service. */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
