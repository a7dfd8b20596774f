/*
 * Clients reach the service through serviceRef.get(), which returns null once the service has been
 * garbage collected, since the binder refers to it only weakly.
 */
package com.torvevio.naser.albahar.app.ma;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service bound in the app's own process; serviceRef gives the service itself.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        this.serviceRef = new WeakReference<S>(service);
    }
}
