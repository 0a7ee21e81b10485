/*
 * Bottom-sheet dialog that offers camera, gallery and cancel, with each action gated by runtime
 * permissions. Each action first checks its permission set. If the permissions are held, it calls
 * the matching OnActionCallback method and dismisses; otherwise it requests them and leaves the
 * dialog open. Permission results pass through onRequestPermissionsResult to PermissionHelper,
 * which reports back through onPermissionsGranted and onPermissionsDenied. A grant runs the
 * pending action by request code, while a permanent denial opens a rationale dialog that leads to
 * the app's settings screen.
 */
package com.ixtalor.sdk.picture;

import android.Manifest;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.permissions.PermissionCallbacks;
import com.ixtalor.core.permissions.PermissionGranted;
import com.ixtalor.core.permissions.PermissionHelper;
import com.ixtalor.core.permissions.RationaleDialogFragment;
import com.ixtalor.core.util.DeviceHelper;
import com.ixtalor.core.util.ResHelper;

import java.util.List;

/**
 * desc: 图片选择器
 */
public class PictureSelectorDialog extends BaseDialogFragment implements PermissionCallbacks {
    /** 相机请求码 */
    private static final int REQUEST_PERMISSION_CAMERA_CODE = 200;
    /** 读写存储请求码 */
    private static final int REQUEST_PERMISSION_EXTERNAL_CODE = REQUEST_PERMISSION_CAMERA_CODE + 1;
    /** 相机权限请求 */
    private static final String[] PERMISSION_CAMERA = { Manifest.permission.CAMERA };
    /** 读写存储权限 */
    private static final String[] PERMISSION_EXTERNAL = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Set by the owner before the user taps a button; when it is null, actions only dismiss the
     * dialog.
     */
    private OnActionCallback onActionCallback;

    /**
     * 设置事件回调
     * @param onActionCallback onActionCallback
     */
    public void setOnActionCallback(OnActionCallback onActionCallback) {
        this.onActionCallback = onActionCallback;
    }

    @Override
    protected String getLayoutResName() {
        // The layout, style and views are looked up by resource name strings, so renaming those
        // resources breaks the lookups.
        return "xt_dialog_picture_selector";
    }

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.BottomSheetDialog";
    }

    @Override
    protected void initView(View view) {
        findViewById(view, "picture_selector_camera").setOnClickListener(v -> takePicture());
        findViewById(view, "picture_selector_gallery").setOnClickListener(v -> startPicture());
        findViewById(view, "picture_selector_cancel").setOnClickListener(v -> dismiss());
    }

    @Override
    protected void initData() {
        setGravity(Gravity.BOTTOM);
    }

    /**
     * 描述：启动图片选择
     */
    @PermissionGranted(REQUEST_PERMISSION_EXTERNAL_CODE)
    private void startPicture() {
        // Storage read and write must both be held. If either is missing, both are requested under
        // code 201, and the action resumes in onPermissionsGranted.
        if (!PermissionHelper.hasPermissions(getActivity(), PERMISSION_EXTERNAL)) {
            PermissionHelper.requestPermissions(PictureSelectorDialog.this, REQUEST_PERMISSION_EXTERNAL_CODE, PERMISSION_EXTERNAL);
            return;
        }
        if (onActionCallback != null) {
            onActionCallback.onStartPicture();
        }
        // Dismissing with state loss allowed means the dismiss does not throw if the host's state
        // has already been saved.
        PictureSelectorDialog.this.dismissAllowingStateLoss();
    }

    /**
     * 描述：拍照
     */
    @PermissionGranted(REQUEST_PERMISSION_CAMERA_CODE)
    private void takePicture() {
        // Only the camera permission is checked here, under request code 200.
        if (!PermissionHelper.hasPermissions(getActivity(), PERMISSION_CAMERA)) {
            PermissionHelper.requestPermissions(PictureSelectorDialog.this, REQUEST_PERMISSION_CAMERA_CODE, PERMISSION_CAMERA);
            return;
        }
        if (onActionCallback != null) {
            onActionCallback.onTakePicture();
        }
        PictureSelectorDialog.this.dismissAllowingStateLoss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to PermissionHelper together with this dialog, which implements
        // PermissionCallbacks.
        PermissionHelper.onRequestPermissionsResult(PictureSelectorDialog.this, requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The request code picks which action resumes: 201 opens the gallery and 200 the camera.
        if (requestCode == REQUEST_PERMISSION_EXTERNAL_CODE && onActionCallback != null) {
            onActionCallback.onStartPicture();
        } else if (requestCode == REQUEST_PERMISSION_CAMERA_CODE && onActionCallback != null) {
            onActionCallback.onTakePicture();
        }
        // The dialog closes after any grant, even for a request code it does not recognise.
        PictureSelectorDialog.this.dismissAllowingStateLoss();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial gets a response; an ordinary denial leaves the dialog open with
        // no message, so the user can tap again.
        if (PermissionHelper.somePermissionPermanentlyDenied(this, perms)) {
            final String dialogTag = RationaleDialogFragment.class.getSimpleName();
            final String rationale = ResHelper.getString(getActivity(), "xt_permissions_setting_tips");
            final Bundle rationaleBundle = RationaleDialogFragment.toBundle(
                    rationale,
                    ResHelper.getString(getActivity(), "xt_permissions_to_setting")
            );
            final RationaleDialogFragment rationaleDialogFragment = new RationaleDialogFragment();
            rationaleDialogFragment.setArguments(rationaleBundle);
            rationaleDialogFragment.show(getFragmentManager(), dialogTag);
            // The confirm button leads to the app's settings screen through DeviceHelper, because
            // the system no longer shows the permission prompt after a permanent denial.
            rationaleDialogFragment.setOnConfirmClickListener(v -> DeviceHelper.startCurrentApplicationSettingActivity(getActivity()));
        }
    }

    /**
     * Implemented by the owner to start the actual camera or gallery flow once permissions are in
     * place.
     */
    public interface OnActionCallback {
        /**
         * 启动图片选择
         */
        void onStartPicture();

        /**
         * 启动拍照
         */
        void onTakePicture();
    }
}
