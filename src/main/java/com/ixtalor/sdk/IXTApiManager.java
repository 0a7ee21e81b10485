/*
 * Abstract base for the SDK entry point that a game holds for one Activity. The constructor
 * attaches the manager to that activity's lifecycle and registers the application context with
 * ApplicationProvider. It declares the operations a concrete manager must supply: registration by
 * path or Option, with or without a completion Runnable, feature factories for payment, auth, menu
 * and picture selection, setters for the callback interfaces in XTApiCallbacks, and forwarding of
 * activity results.
 */
package com.ixtalor.sdk;

import android.app.Activity;
import android.content.Intent;

import com.ixtalor.core.lifecycle.ActivityLifecycleCallback;
import com.ixtalor.core.lifecycle.ActivityLifecycleCompat;
import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.util.ActivityOrientation;
import com.ixtalor.sdk.factory.AuthFactory;
import com.ixtalor.sdk.factory.MenuFactory;
import com.ixtalor.sdk.factory.PaymentFactory;
import com.ixtalor.sdk.factory.PictureSelectorFactory;

public abstract class IXTApiManager extends ActivityLifecycleCompat implements ActivityLifecycleCallback {
    /**
     * These registrations run inside the base constructor, before any subclass field initializers
     * or constructor body have run.
     */
    public IXTApiManager(Activity activity) {
        super(activity);
        ActivityLifecycleCompat.register(activity, this);
        ApplicationProvider.register(activity.getApplicationContext());
    }

    public abstract void register(String path);

    public abstract void register(String path, Runnable callback);

    public abstract void register(Option option);

    public abstract void register(Option option, Runnable callback);

    public abstract String getVersion();

    public abstract void setScreenOrientation(ActivityOrientation orientation);

    public abstract void setOnAuthenticationCallbacks(XTApiCallbacks.OnAuthenticationCallbacks callbacks);

    public abstract void setOnLogoutCallback(XTApiCallbacks.OnLogoutCallbacks callbacks);

    public abstract void setFloating(boolean isShow);

    public abstract void exitGameProgress();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * The four factory methods hand out the per-feature objects, so callers reach payment, auth,
     * menu and picture selection only through the manager.
     */
    public abstract PaymentFactory pay();

    public abstract AuthFactory auth();

    public abstract MenuFactory menu();

    public abstract PictureSelectorFactory pictureSelector();

    public abstract void showExitGameAlertDialog(XTApiCallbacks.OnExitGameCallbacks callbacks);

    public abstract void setOnExitGameCallback(XTApiCallbacks.OnExitGameCallbacks callbacks);

    public abstract void setOnlineTimeCallbacks(XTApiCallbacks.OnlineTimeCallbacks callbacks);

    public abstract void setSwitchAccountAutoLogin(boolean isAuto);

}
