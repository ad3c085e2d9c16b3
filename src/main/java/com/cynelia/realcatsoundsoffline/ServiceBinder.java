package com.cynelia.realcatsoundsoffline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that the app's services return: a bound client reaches the service through it. */
public class ServiceBinder<S extends Service> extends Binder
{
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
