/*
 * Forwards the process-wide activity lifecycle events to one callback, but only those for the
 * single activity it wraps. register builds an instance, sets its callback and adds it to the
 * Application's list of lifecycle callbacks. Each override forwards an event only when a callback
 * is set and the event's activity equals the wrapped one. When the wrapped activity is destroyed,
 * the instance removes itself from the Application, so one registration lasts for one activity
 * lifetime.
 */
package com.ixtalor.core.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.content.ContextWrapper;
import android.os.Bundle;

/**
 * Extends ContextWrapper over the wrapped activity, so Context calls made on an instance go to
 * that activity.
 */
public class ActivityLifecycleCompat extends ContextWrapper implements Application.ActivityLifecycleCallbacks {

    /**
     * Registration is on the Application, so this instance gets events for every activity in the
     * process, until its own activity is destroyed; each override filters them.
     */
    public static void register(Activity activity, ActivityLifecycleCallback callback) {
        ActivityLifecycleCompat lifecycleCompat = new ActivityLifecycleCompat(activity);
        // The callback is set before registering, so the very first event can already reach it;
        // with a null callback every event is dropped.
        lifecycleCompat.setCallback(callback);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCompat);
    }

    private final Activity activity;
    private ActivityLifecycleCallback callback;

    public ActivityLifecycleCompat(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public FragmentManager getFragmentManager() {
        return getActivity().getFragmentManager();
    }

    public void setCallback(ActivityLifecycleCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // equals decides the match, so events from any other activity in the process are ignored
        // here and in each override below.
        if (callback != null && this.activity.equals(activity)) {
            callback.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (callback != null && this.activity.equals(activity)) {
            callback.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (callback != null && this.activity.equals(activity)) {
            callback.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (callback != null && this.activity.equals(activity)) {
            callback.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (callback != null && this.activity.equals(activity)) {
            callback.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (callback != null && this.activity.equals(activity)) {
            callback.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (callback != null && this.activity.equals(activity)) {
            callback.onActivityDestroyed(activity);
        }
        // The activity sends no more events, so the Application lets go of this instance.
        if (this.activity.equals(activity)) {
            // Removal comes after forwarding, so the callback still receives onActivityDestroyed;
            // the destruction of other activities leaves the registration in place.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }
}
