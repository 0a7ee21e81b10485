/*
 * Process-wide hub that forwards payment result codes to every registered OnPayResultCallback. One
 * lazily created instance holds the listeners in a copy-on-write set, so listeners may register or
 * unregister during setResult and each dispatch walks a snapshot.
 */
package com.ixtalor.sdk.ui.payment;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PayResultDispatcher {

    private static volatile PayResultDispatcher dispatcher;

    private final Set<OnPayResultCallback> callbacks = new CopyOnWriteArraySet<>();

    public static PayResultDispatcher with() {
        // Double-checked locking on the volatile field creates the single instance once across
        // threads.
        if (dispatcher == null) {
            synchronized (PayResultDispatcher.class) {
                if (dispatcher == null)
                    dispatcher = new PayResultDispatcher();
            }
        }
        return dispatcher;
    }

    /**
     * Accepts any object but registers it only if it implements the callback; other objects and
     * duplicates are ignored.
     */
    public void addCallback(Object listener) {
        if (listener instanceof OnPayResultCallback)
            callbacks.add((OnPayResultCallback) listener);
    }

    public void removeCallback(Object listener) {
        if (listener instanceof OnPayResultCallback)
            callbacks.remove(listener);
    }

    public void setResult(int code) {

        for (OnPayResultCallback callback : callbacks) {
            callback.onPayResult(code);
        }
    }
}
