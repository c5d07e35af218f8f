package com.evsalia.wild;

import android.content.Intent;
import android.util.SparseArray;

import com.evsalia.wild.utils.IntegersRegistry;

import java.util.ArrayList;

/**
 * Think of the class as of registry of {@link OnActivityResultListener}
 * and {@link android.app.Activity#onActivityResult(int, int, Intent)} dispatcher.
 * The registry holds pairs of request code and {@link OnActivityResultListener} for it.
 * Hence it is not {@link Intent}-based. When
 * {@link #handleActivityResult(int, int, Intent)} method is invoked,
 * it iterates through all registered {@link OnActivityResultListener}s
 * that are associated with passed request code.
 * <p>
 * Registering, unregistering and handling are synchronized on the internal listeners collection.
 *
 */
public class OnActivityResultListenersRegistry {

    /**
     * Keyed by request code. Each list keeps registration order, and an empty list is removed, so
     * a missing key means no listeners.
     */
    private final SparseArray<ArrayList<OnActivityResultListener>> listeners = new SparseArray<ArrayList<OnActivityResultListener>>();
    /**
     * 1 << 16 is 65536.
     */
    private final IntegersRegistry requestCodesRegistry = new IntegersRegistry(1 << 16);

    /**
     * {@link IntegersRegistry} instance of the listeners registry. Use it to
     * generate request codes you want to be associated with certain handlers
     * in {@link OnActivityResultListener}.
     * @return object that operates with request codes
     */
    public IntegersRegistry getRequestCodesRegistry() {
        return requestCodesRegistry;
    }

    /**
     * Calling this method you can register given {@link OnActivityResultListener} to
     * handle the procedure when corresponding activity result with given request code
     * appears. The listener is only invoked for results with the request code it was
     * registered with.
     * <p>
     * You can associate one request code with zero, one or many listeners. You can register
     * several listeners for one request code and vice versa. Repeated registration
     * adds the same request code and/or listener repeatedly.
     * <p>
     * Please note that the method does not check whether the request code was created with the registry.
     * @param requestCode request code this {@link OnActivityResultListener} is associated with
     * @param oarl {@link OnActivityResultListener}
     */
    public void registerOnActivityResultListener(int requestCode, OnActivityResultListener oarl) {
        synchronized (listeners) {
            ArrayList<OnActivityResultListener> l = listeners.get(requestCode);
            if (l == null) {
                l = new ArrayList<OnActivityResultListener>();
            }
            // Duplicates are allowed. A listener added twice is invoked twice per result.
            l.add(oarl);
            // Needed for a newly created list. For an existing list it stores the same instance
            // again.
            listeners.put(requestCode, l);
        }
    }

    /**
     * Unregister previously registered (using
     * {@link #registerOnActivityResultListener(int, OnActivityResultListener)}) listener
     * for given request code. Please note the listener and the request code must be the same.
     * The method removes first found pair given listener with given request code.
     * The method does nothing if the pair is not found in the registry.
     * @param requestCode request code the listener was registered with
     * @param oarl {@link OnActivityResultListener} that should be unregistered
     */
    public void unregisterOnActivityResultListener(int requestCode, OnActivityResultListener oarl) {
        synchronized (listeners) {
            ArrayList<OnActivityResultListener> l = listeners.get(requestCode);
            if (l != null) {
                // Removes only the first element equal to oarl. Does nothing if it is absent.
                l.remove(oarl);
                // Removes the emptied list to keep the invariant that a present key has at least
                // one listener.
                if (l.size() <= 0) {
                    listeners.remove(requestCode);
                }
            }
        }
    }

    /**
     * Handles activity result. Must be called from {@link android.app.Activity#onActivityResult(int, int, Intent)}
     * method so that activity results and their {@link Intent}s are delivered to registered listeners.
     * In this method it iterates through all registered {@link OnActivityResultListener}s for
     * given request code and invokes their {@link OnActivityResultListener#onActivityResult(int, int, Intent)}
     * methods in registration order.
     * @param requestCode request code of received activity result
     * @param resultCode result code of received activity result
     * @param data {@link Intent}'s data of received activity result
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Listeners run while the lock is held, over a copy of the list, so a listener may register
        // or unregister for the same request code from its callback.
        synchronized (listeners) {
            ArrayList<OnActivityResultListener> l = listeners.get(requestCode);
            if (l != null) {
                for (OnActivityResultListener oarl : new ArrayList<OnActivityResultListener>(l)) {
                    oarl.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Callback for one request code. It receives the unchanged arguments passed to
     * handleActivityResult.
     */
    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

}
