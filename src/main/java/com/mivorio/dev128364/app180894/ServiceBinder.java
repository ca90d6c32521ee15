/*
 * Returned from a local service's onBind to hand the service object to its client; the weak
 * reference does not keep the service alive, so get() can return null.
 */
package com.mivorio.dev128364.app180894;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a service bound in the same process: it hands the service itself to the client.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
