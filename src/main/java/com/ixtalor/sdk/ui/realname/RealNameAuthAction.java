/*
 * Implements the authentication dialogs over the application context from ApplicationProvider. The
 * prompt offers authentication and, when visitor mode is on, a visitor button. Authentication
 * opens RealNameAuthEditDialog, whose success and anti-addiction events go to the callback and
 * whose failure opens the failure dialog. That dialog leads back to the form or, in visitor mode,
 * into visitor mode. Leaving the flow reports to the callback when one is set and finishes the
 * activity the dialog runs in.
 */
package com.ixtalor.sdk.ui.realname;

import android.app.Activity;

import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.ui.addiction.AntiAddictionAlertDialog;

/**
 * 实名认证弹窗实现
 */
public class RealNameAuthAction extends IRealNameAuthAction {

    /**
     * Wraps the application context, so an instance can be made without an Activity.
     */
    public RealNameAuthAction() {
        super(ApplicationProvider.context());
    }

    @Override
    public void showRealNameAuthAlertDialog() {
        LogUtil.e("实名认证弹框\t游客模式开启状态:" + isVisitors());
        // The hint text is used when visitors are allowed and the mandatory-authentication text
        // otherwise.
        String content = ResHelper.getString(this, isVisitors() ? "xt_string_auth_hint_info" :
                "xt_string_mandatory_auth");
        new AntiAddictionAlertDialog.Builder()
                .setTitle("实名认证")
                .setContent(content)
                .setCancelButtonEnable(isVisitors())
                .setCancelButton("游客", activity -> {
                    // Reports cancel with visitor set to true, meaning the user chose visitor
                    // entry from the prompt.
                    if (callback != null) {
                        /*
                         * 传递认证取消状态
                         */
                        callback.onRealNameAuthCancel(true);
                    }
                    activity.finish();
                })
                .setConfirmButtonEnable(true)
                .setConfirmButton("实名认证", activity -> {
                    // Passes true so that after a successful authentication the prompt's activity
                    // is finished as well.
                    showRealNameAuthDialog(activity, true);
                })
                .show(this);
    }

    @Override
    public void showRealNameAuthDialog(Activity activity, boolean finishCurrentActivity) {
        LogUtil.e("实名认证弹框\t显示实名认证填写弹框");
        String tag = RealNameAuthEditDialog.class.getSimpleName();
        RealNameAuthEditDialog dialog = new RealNameAuthEditDialog();
        // Shown through the host activity's FragmentManager, tagged with the dialog's simple class
        // name.
        dialog.showDialog(activity.getFragmentManager(), tag);
        dialog.setOnRealNameAuthResultCallback(new RealNameAuthEditDialog.OnRealNameAuthResultCallback() {

            @Override
            public void onAuthSuccess(int realState, String pi, String realName, String idCard) {
                if (callback != null) {
                    callback.onRealNameAuthCompleted(realState, pi, realName, idCard);
                }
                // dismissAllowingStateLoss lets the dialog close even after the host has saved its
                // state.
                dialog.dismissAllowingStateLoss();
                if (finishCurrentActivity) {
                    activity.finish();
                }
            }

            @Override
            public void showAntiAddictionAlertDialog() {
                if (callback != null) {
                    callback.showAntiAddictionAlertDialog();
                }
            }

            @Override
            public void onAuthFailure() {
                // The entry dialog is not dismissed here; the failure dialog opens over it.
                showRealNameAuthFailureDialog();
            }
        });
    }

    @Override
    public void showRealNameAuthFailureDialog() {
        String title;
        // Visitor mode selects the title, the content text and the button set below.
        if (isVisitors()) {
            title = "认证失败,未实名玩家可选择游客模式进行试玩";
        } else {
            title = "认证失败";
        }
        String content = ResHelper.getString(this, isVisitors() ? "xt_string_auth_failure_content" :
                "xt_string_auth_failure_content_1");
        new AntiAddictionAlertDialog.Builder()
                .setTitle(title)
                .setContent(content)
                .setCancelButtonEnable(isVisitors())
                .setCancelButton("返回实名认证", activity -> {
                    // This button is enabled only in visitor mode; it reopens the entry form.
                    showRealNameAuthDialog(activity, true);
                })
                .setConfirmButtonEnable(true)
                .setConfirmButton(isVisitors() ? "进入游客模式" : "实名认证", activity -> {
                    // In visitor mode, cancel is reported with visitor set to false and the
                    // activity is finished; otherwise the entry form opens again.
                    if (isVisitors()) {
                        if (callback != null) {
                            /*
                             * 传递游客账户登录，以游客账号的身份进入游戏
                             */
                            callback.onRealNameAuthCancel(false);
                        }
                        activity.finish();
                    } else {
                        showRealNameAuthDialog(activity, true);
                    }
                })
                .show(this);
    }
}
