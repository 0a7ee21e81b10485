/*
 * Binds the shared permission flow to a Fragment: the rationale dialog goes into the fragment's
 * child fragment manager, and requests and rationale checks go to the fragment itself, but only on
 * Android M or later.
 */
package com.ixtalor.core.permissions;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;

/**
 * 权限辅助类
 */
public class FragmentPermissions extends SupperPermissions {

    private final Fragment fragment;

    public FragmentPermissions(Fragment fragment) {
        // The context wrapped by the base class is the host activity, so the fragment must already
        // be attached when this runs.
        super(fragment.getActivity());
        this.fragment = fragment;
    }

    @Override
    protected FragmentManager getSupportFragmentManager() {
        return fragment.getChildFragmentManager();
    }

    @Override
    protected void directRequestPermissions(int requestCode, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(permissions, requestCode);
        }
    }

    @Override
    protected boolean shouldShowRequestPermissionRationale(String perm) {
        // Below M this reports no rationale for every permission, which the base class reads as
        // permanently denied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return fragment.shouldShowRequestPermissionRationale(perm);
    }

}
