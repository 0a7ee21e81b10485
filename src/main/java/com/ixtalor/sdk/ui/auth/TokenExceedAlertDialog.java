/*
 * Shows a non-cancelable notice that the login has expired and logs the user out through
 * XTApiManager as soon as its data is set up; the confirm button only closes the notice. show
 * makes a new instance on every call, and if showing throws, it falls back to a toast and the same
 * logout.
 */
package com.ixtalor.sdk.ui.auth;

import android.app.Activity;
import android.view.View;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.XTApiManager;

public class TokenExceedAlertDialog extends BaseDialogFragment {

    /**
     * A null activity is ignored, and nothing is shown or logged out.
     */
    public static void show(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            TokenExceedAlertDialog dialog = new TokenExceedAlertDialog();
            if (dialog.isVisible()) {
                dialog.dismissAllowingStateLoss();
            }
            dialog.showDialog(activity.getFragmentManager());
        } catch (Exception e) {
            ToastHelper.show("登录过期，请重新登录！");
            XTApiManager.with(activity).auth().logout();
        }
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_token_exceed_alert";
    }

    @Override
    protected void initView(View view) {
        setCancelable(false);
        findViewById(view, "token_exceed_confirm").setOnClickListener(v -> dismiss());
    }

    @Override
    protected void initData() {
        LogUtil.e("登录过期，请重新登录！");
        // Logout happens when the dialog is set up, before the user taps confirm.
        XTApiManager.with(getActivity()).auth().logout();
    }
}
