package com.ixtalor.core.permissions;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Static entry to runtime permissions for a framework Fragment: check, request, and turn the
 * result into PermissionCallbacks.
 */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    /**
     * True when every permission is granted; below API 23 they are granted at install.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : perms) {
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the system through the host fragment; its onRequestPermissionsResult gets the answer.
     */
    public static void requestPermissions(Fragment host, int requestCode, String... perms) {
        PermissionRequest request = PermissionRequest.newInstance(host, requestCode, perms);
        request.getHelper().requestPermissions(request.getRequestCode(), request.getPermissions());
    }

    /**
     * A full grant reaches onPermissionsGranted with every permission; any denial reaches only
     * onPermissionsDenied with the denied ones. An empty result (the request was cancelled) reaches
     * neither.
     */
    public static void onRequestPermissionsResult(PermissionCallbacks receiver, int requestCode, String[] permissions, int[] grantResults) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        if (!denied.isEmpty()) {
            receiver.onPermissionsDenied(requestCode, denied);
        } else if (!granted.isEmpty()) {
            receiver.onPermissionsGranted(requestCode, granted);
        }
    }

    /**
     * True when the system will no longer ask for one of the denied permissions ("don't ask
     * again"), so only the settings screen can grant it.
     */
    public static boolean somePermissionPermanentlyDenied(Fragment host, List<String> deniedPerms) {
        return new FragmentPermissions(host).somePermissionPermanentlyDenied(deniedPerms);
    }
}
