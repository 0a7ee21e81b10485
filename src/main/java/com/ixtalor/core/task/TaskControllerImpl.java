package com.ixtalor.core.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs delayed work on the main thread, so a task may touch windows and views.
 */
public class TaskControllerImpl {

    private static final TaskControllerImpl INSTANCE = new TaskControllerImpl();

    private TaskControllerImpl() {
    }

    public static TaskControllerImpl with() {
        return INSTANCE;
    }

    /**
     * Runs the task on the main thread once the delay has passed.
     */
    public void postDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
