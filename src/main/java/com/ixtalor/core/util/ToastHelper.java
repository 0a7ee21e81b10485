package com.ixtalor.core.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixtalor.core.provider.ApplicationProvider;

/**
 * Shows a short toast from any thread; a call off the main thread is posted to it. An empty
 * message shows nothing.
 */
public class ToastHelper {

    public static void show(String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        // A toast needs a thread with a Looper, so calls from other threads are posted to the main
        // one.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ApplicationProvider.context(), message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ApplicationProvider.context(), message, Toast.LENGTH_SHORT).show());
        }
    }
}
