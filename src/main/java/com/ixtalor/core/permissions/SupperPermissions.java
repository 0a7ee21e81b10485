/*
 * Holds the permission flow shared by the Activity and Fragment helpers, which supply the fragment
 * manager, the real request call and the per-permission rationale check. requestPermissions asks
 * for a rationale on each permission; if any needs one it shows RationaleDialogFragment pointing
 * to the app's settings instead of requesting, otherwise it requests directly. The same rationale
 * check, negated, drives the permanently-denied queries.
 */
package com.ixtalor.core.permissions;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.ixtalor.core.util.DeviceHelper;
import com.ixtalor.core.util.ResHelper;

import java.util.List;

/**
 * 权限辅助类
 */
public abstract class SupperPermissions extends ContextWrapper {

    public SupperPermissions(Context context) {
        super(context);
    }

    /**
     * 权限申请
     *
     * @param code        请求码
     * @param permissions 权限
     */
    public void requestPermissions(int code, String... permissions) {
        // Example: for two permissions where only the second reports a rationale, the dialog is
        // shown and neither permission is requested.
        if (shouldShowRationale(permissions)) {
            showRequestPermissionRationale(code, permissions);
        } else {
            directRequestPermissions(code, permissions);
        }
    }

    private void showRequestPermissionRationale(int code, String... permissions) {
        String rationaleDialogFragmentTag = RationaleDialogFragment.class.getSimpleName();

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragmentByTag = fm.findFragmentByTag(rationaleDialogFragmentTag);
        // An old dialog under the same tag is removed only when visible; commitAllowingStateLoss
        // lets the removal go through even after the host's state is saved.
        if ((fragmentByTag != null) && fragmentByTag.isVisible()) {
            fm.beginTransaction().remove(fragmentByTag).commitAllowingStateLoss();
        }

        String tips = getResString("xt_permissions_setting_tips");
        Bundle bundle = RationaleDialogFragment.toBundle(
                tips, getResString("xt_permissions_to_setting"));

        RationaleDialogFragment dialogFragment = new RationaleDialogFragment();
        dialogFragment.setArguments(bundle);
        dialogFragment.show(fm, rationaleDialogFragmentTag);

        // Set after show, but the field is read only when the button is clicked, so it still
        // applies to this dialog.
        dialogFragment.setOnConfirmClickListener(v -> {

            DeviceHelper.startCurrentApplicationSettingActivity(SupperPermissions.this);

        });

    }

    private String getResString(String field) {
        return ResHelper.getString(SupperPermissions.this, field);
    }

    /**
     * 权限
     *
     * @param permissions 权限
     * @return 判断权限
     */
    protected boolean shouldShowRationale(String... permissions) {
        // Stops at the first permission needing a rationale; an empty list returns false and so
        // leads to a direct request.
        for (String perm : permissions) {
            if (shouldShowRequestPermissionRationale(perm)) return true;
        }
        return false;
    }

    /**
     * 只要有一个权限不需要显示权限说明，返回true
     *
     * @param deniedPermissions 被拒绝的权限
     * @return 是否有权限被永久拒绝
     */
    public boolean somePermissionPermanentlyDenied(List<String> deniedPermissions) {
        // Returns true at the first permission for which no rationale is reported, and false for
        // an empty list.
        for (String deniedPermission : deniedPermissions) {
            if (getPermissionPermanentlyDenied(deniedPermission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 不需要显示权限说明时返回true
     *
     * @param perm 权限
     * @return 是否被永久拒绝
     */
    public boolean getPermissionPermanentlyDenied(String perm) {
        return !shouldShowRequestPermissionRationale(perm);
    }

    /**
     * 管理器
     *
     * @return FragmentManager
     */
    protected abstract FragmentManager getSupportFragmentManager();

    /**
     * 申请权限
     *
     * @param code        请求码
     * @param permissions 需申请的权限
     */
    protected abstract void directRequestPermissions(int code, String... permissions);

    /**
     * 是否显示权限
     *
     * @param perm 权限
     * @return false 禁止并不提示 true 禁止并提示
     */
    protected abstract boolean shouldShowRequestPermissionRationale(String perm);

}
