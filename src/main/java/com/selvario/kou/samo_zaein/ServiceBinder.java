/*
 * Wraps a service object so that a bound client can reach it through serviceReference.get(), which
 * returns null once the service has been collected.
 */
package com.selvario.kou.samo_zaein;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service of this app returns: it hands its clients the service itself.
 * The reference is weak so that a client holding the binder does not keep a destroyed service.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
