package com.ixtalor.core.lifecycle;

import android.app.Activity;
import android.os.Bundle;

/**
 * The events that ActivityLifecycleCompat passes on for its one activity; implementers override
 * only those they need.
 */
public interface ActivityLifecycleCallback {

    default void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    default void onActivityStarted(Activity activity) {}

    default void onActivityResumed(Activity activity) {}

    default void onActivityPaused(Activity activity) {}

    default void onActivityStopped(Activity activity) {}

    default void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    default void onActivityDestroyed(Activity activity) {}
}
