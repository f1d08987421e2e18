package com.velrolix.lagunatalterbaik;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that a local service hands out: the bound activity reaches the service through it. */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
