/*
 * Bundles a request code and permission list with the helper that will carry them out: each
 * factory goes through Builder, which picks ActivityPermissions or FragmentPermissions for its
 * host, and the built request exposes all three values through getters for a caller to pass on to
 * the helper's requestPermissions.
 */
package com.ixtalor.core.permissions;

import android.app.Activity;
import android.app.Fragment;

/**
 * 权限请求
 */
public class PermissionRequest {


    /**
     * 创建请求
     *
     * @param activity    Activity
     * @param requestCode 请求码
     * @param permissions 权限
     * @return PermissionRequest
     */
    public static PermissionRequest newInstance(Activity activity, int requestCode, String... permissions) {
        return new Builder(activity, requestCode, permissions).build();
    }

    /**
     * 创建请求
     *
     * @param fragment    Fragment
     * @param requestCode 请求码
     * @param permissions 权限
     * @return PermissionRequest
     */
    public static PermissionRequest newInstance(Fragment fragment, int requestCode, String... permissions) {
        return new Builder(fragment, requestCode, permissions).build();
    }

    /**
     * Each constructor fixes the helper type from its host, so build always pairs the permissions
     * with the matching helper.
     */
    public static final class Builder {

        private final SupperPermissions helper;

        private final int requestCode;
        /**
         * The varargs array is assigned as given, so the request holds the caller's own array.
         */
        private final String[] permissions;

        public Builder(Activity activity, int requestCode, String... permissions) {
            this.helper = new ActivityPermissions(activity);
            this.requestCode = requestCode;
            this.permissions = permissions;
        }

        public Builder(Fragment fragment, int requestCode, String... permissions) {
            this.helper = new FragmentPermissions(fragment);
            this.requestCode = requestCode;
            this.permissions = permissions;
        }

        public PermissionRequest build() {
            return new PermissionRequest(this.helper, this.requestCode, this.permissions);
        }

    }

    private final SupperPermissions helper;

    private final int requestCode;
    private final String[] permissions;

    /**
     * Public, so a caller can also supply its own SupperPermissions subclass without going through
     * the builder.
     */
    public PermissionRequest(SupperPermissions helper, int requestCode, String[] permissions) {
        this.helper = helper;
        this.requestCode = requestCode;
        this.permissions = permissions;
    }

    public SupperPermissions getHelper() {
        return helper;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String[] getPermissions() {
        return permissions;
    }
}
