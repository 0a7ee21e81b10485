package com.ixtalor.core.content;

import android.app.Activity;
import android.os.Build;

/**
 * Runtime permission calls on an Activity that are safe on every API level: below API 23
 * permissions are granted at install, so nothing is requested and no rationale is needed.
 */
public class ActivityCompat extends ContextCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below M nothing is requested, so no onRequestPermissionsResult arrives for this
            // requestCode. Callers must check the granted state themselves.
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
