/*
 * Lets a logged-in user change the password from a toolbar screen. confirmModify checks the token
 * and then the three fields in order, stopping at the first problem with a toast. It then posts
 * the old, new and repeated passwords along with the token. A code of 1 logs the user out through
 * XTApiManager after a toast asking them to sign in again, 1001 opens the token-expired alert, and
 * other codes show the server message.
 */
package com.ixtalor.sdk.ui.account;

import android.view.View;
import android.widget.EditText;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.ui.auth.TokenExceedAlertDialog;

import java.util.HashMap;
import java.util.Map;

public class ModifyPasswordFragment extends BaseFragment {
    private EditText xt_old_pwd;
    private EditText xt_new_pwd;
    private EditText xt_re_new_pwd;
    /**
     * Run by the toolbar navigation icon; when it is null the tap does nothing.
     */
    private Runnable onBackCallback;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_modify_password";
    }

    @Override
    protected void initView(View rootView) {
        MaterialToolBar toolBar = findViewById(rootView, "modify_password_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitleCentered(false);
        toolBar.setNavigationOnClickListener(v -> {
            if (onBackCallback != null) onBackCallback.run();
        });
        xt_old_pwd = findViewById(rootView, "xt_old_pwd");
        xt_new_pwd = findViewById(rootView, "xt_new_pwd");
        xt_re_new_pwd = findViewById(rootView, "xt_re_new_pwd");
        // Taps on the commit button go to confirmModify, which does all validation before any
        // request.
        ViewHelper.setSingleClick(findViewById(rootView, "xt_commit_change"), v -> confirmModify());
    }

    private void confirmModify() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        // Spaces are stripped from every field, so a password typed with spaces is checked and
        // sent without them.
        String oldPassword = TextHelper.getEditText(xt_old_pwd).replaceAll(" +", "");
        if (TextHelper.isEmpty(oldPassword)) {
            ToastHelper.show("请输入原密码");
            return;
        }
        String newPassword = TextHelper.getEditText(xt_new_pwd).replaceAll(" +", "");
        if (TextHelper.isEmpty(newPassword)) {
            ToastHelper.show("请输入新密码");
            return;
        }
        // The format rule lives in TextHelper.verifyPassword; the old password is only checked for
        // emptiness.
        if (!TextHelper.verifyPassword(newPassword)) {
            ToastHelper.show("新密码格式不正确");
            return;
        }
        String againNewPassword = TextHelper.getEditText(xt_re_new_pwd).replaceAll(" +", "");
        // The repeat is compared after the same stripping, so "ab c" and "abc" count as matching;
        // an empty repeat fails here because the new password is already non-empty.
        if (!newPassword.equals(againNewPassword)) {
            ToastHelper.show("两次输入的新密码不一致");
            return;
        }
        Map<String, String> queries = new HashMap<>();
        queries.put("token", token);
        queries.put("old_password", oldPassword);
        queries.put("new_password", newPassword);
        queries.put("new_again_password", againNewPassword);
        ClientRequest.with().post(HostConstants.changePassword, queries, new Callback.PrepareCallback<String, ResultBody<?>>() {
            @Override
            public ResultBody<?> prepare(String rawData) throws Throwable {
                LogUtil.i("修改密码成功:" + rawData);
                return ResultBody.format(rawData);
            }

            @Override
            public void onSuccess(ResultBody<?> result) {
                if (result.getCode() == 1) {
                    ToastHelper.show("修改密码成功请重新登录");
                    // Logout runs only on code 1, after the toast, once the server has accepted
                    // the new password.
                    XTApiManager.with(getActivity()).auth().logout();
                } else if (result.getCode() == 1001) {
                    TokenExceedAlertDialog.show(getActivity());
                } else {
                    ToastHelper.show("修改密码失败:" + result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network errors leave the fields as typed, so the user can resubmit.
                ToastHelper.show("网络异常");
                LogUtil.e(ex.getMessage());
            }
        });
    }
}
