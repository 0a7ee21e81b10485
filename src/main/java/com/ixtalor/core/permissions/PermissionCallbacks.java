package com.ixtalor.core.permissions;

import java.util.List;

/**
 * Receives the outcome of a permission request from PermissionHelper.onRequestPermissionsResult.
 */
public interface PermissionCallbacks {

    /**
     * Called once every permission of the request has been granted; perms holds them all.
     */
    void onPermissionsGranted(int requestCode, List<String> perms);

    /**
     * Called when at least one permission of the request was denied; perms holds the denied ones.
     */
    void onPermissionsDenied(int requestCode, List<String> perms);
}
