/*
 * Binds the shared permission flow to an Activity: the rationale dialog goes into the activity's
 * fragment manager, while requests and rationale checks go through ActivityCompat with the same
 * activity.
 */
package com.ixtalor.core.permissions;

import android.app.Activity;
import android.app.FragmentManager;

import com.ixtalor.core.content.ActivityCompat;

/**
 * 权限辅助类
 */
public class ActivityPermissions extends SupperPermissions {

    /**
     * Used by every call; the same instance is also the base context handed to super.
     */
    private final Activity activity;

    public ActivityPermissions(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected FragmentManager getSupportFragmentManager() {
        return activity.getFragmentManager();
    }

    @Override
    protected void directRequestPermissions(int requestCode, String... permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    @Override
    protected boolean shouldShowRequestPermissionRationale(String perm) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
    }

}
