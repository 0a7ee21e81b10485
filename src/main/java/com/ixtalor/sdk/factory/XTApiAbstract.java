/*
 * Base for the factory classes: every constructor hands its activity and the new instance to
 * ActivityLifecycleCompat.register, so subclasses can override lifecycle callbacks.
 */
package com.ixtalor.sdk.factory;

import android.app.Activity;

import com.ixtalor.core.lifecycle.ActivityLifecycleCallback;
import com.ixtalor.core.lifecycle.ActivityLifecycleCompat;

/**
 * desc : XTApi 抽象类
 */
public abstract class XTApiAbstract extends ActivityLifecycleCompat implements ActivityLifecycleCallback {

    public XTApiAbstract(Activity activity) {
        super(activity);
        ActivityLifecycleCompat.register(activity, this);
    }
}
