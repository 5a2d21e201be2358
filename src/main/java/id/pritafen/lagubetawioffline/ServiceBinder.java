/*
 * Wraps a bound service in a binder that holds it only weakly.
 */
package id.pritafen.lagubetawioffline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's bound services return from onBind: a weak reference to the service, so a
 * screen that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // A holder must check serviceRef.get() for null, since the service may already have been
        // collected.
        serviceRef = new WeakReference<T>(service);
    }
}
