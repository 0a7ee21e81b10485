/*
 * Runs the second step: it checks the two entered passwords and posts them to set the security
 * password. From its arguments it takes the SMS code, the verification token, and whether a
 * password already exists. toBundle builds those arguments for the host, initData reads them back,
 * and confirmModify does the checks and the request. On a success code it shows a set or changed
 * message and runs onCompletedCallback.
 */
package com.ixtalor.sdk.ui.account;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.SoftKeyboardHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 二级密码页面
 */
public class SettingSecurityCode2Fragment extends BaseFragment {

    /**
     * These argument keys are shared by toBundle and initData. Changing one side alone would make
     * initData fall back to its defaults.
     */
    private static final String EXTRA_VERIFY_CODE = "verify_code";
    private static final String EXTRA_VERIFY_TOKEN = "verify_token";
    private static final String EXTRA_HAS_SECURITY_CODE = "has_security_code";

    public static Bundle toBundle(boolean hasSecurityCode, String verifyCode, String verifyToken) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_VERIFY_CODE, verifyCode);
        bundle.putString(EXTRA_VERIFY_TOKEN, verifyToken);
        bundle.putBoolean(EXTRA_HAS_SECURITY_CODE, hasSecurityCode);
        return bundle;
    }

    private LoadingDialogWrapper loadingDialog;

    private EditText etLevel2Pwd;
    private EditText etLevel2RePwd;

    private String verifyCode;
    private String verifyToken;
    private boolean hasSecurityCode;

    /**
     * Runs only when the server returns code 1. While it is unset, a successful response shows the
     * server's message instead.
     */
    private Runnable onCompletedCallback;

    public void setOnCompletedCallback(Runnable onCompletedCallback) {
        this.onCompletedCallback = onCompletedCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_setting_security_code_2";
    }

    @Override
    protected void initView(View contentView) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());

        etLevel2Pwd = findViewById(contentView, "xt_et_level2_pwd");
        etLevel2RePwd = findViewById(contentView, "xt_et_level2_repwd");

        ViewHelper.setSingleClick(findViewById(contentView, "xt_tv_set_level2_pwd_confirm"), this::confirmModify);
    }

    @Override
    protected void initData() {
        // With no arguments Bundle.EMPTY is used, so the code and token become empty strings and
        // hasSecurityCode becomes false, rather than null.
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;

        verifyCode = arguments.getString(EXTRA_VERIFY_CODE, "");
        verifyToken = arguments.getString(EXTRA_VERIFY_TOKEN, "");
        hasSecurityCode = arguments.getBoolean(EXTRA_HAS_SECURITY_CODE, false);
    }

    /**
     * Each check returns at its first failure with a toast, in this order: login, first entry,
     * second entry, length, then match.
     */
    private void confirmModify(View v) {
        SoftKeyboardHelper.hideSoftInput(v);

        final Account account = AccountHelper.getDefault().getAccount();
        if (account == null || TextHelper.isEmpty(account.getToken())) {
            ToastHelper.show("请先登录");
            return;
        }

        // Spaces are stripped before any check, so "12 34 56" counts as "123456".
        final String level2Pwd = TextHelper.getEditText(etLevel2Pwd).replaceAll(" +", "");
        if (TextHelper.isEmpty(level2Pwd)) {
            ToastHelper.show("请输入安全密码");
            return;
        }

        final String level2RePwd = TextHelper.getEditText(etLevel2RePwd).replaceAll(" +", "");
        if (TextHelper.isEmpty(level2RePwd)) {
            ToastHelper.show("请再次输入安全密码");
            return;
        }

        // Only the first entry's length is checked here, and only that it has at least six
        // characters; its content is not checked.
        if (level2Pwd.length() < 6) {
            ToastHelper.show("安全密码必须为6位数字");
            return;
        }

        // The entries are compared after stripping spaces, so entries that differ only in spaces
        // match.
        if (!level2Pwd.equals(level2RePwd)) {
            ToastHelper.show("两次输入的密码不一致");
            return;
        }

        loadingDialog.show();

        // Token and mobile come from the stored account, not from the number typed in step one.
        Map<String, String> params = new HashMap<>();
        params.put("token", account.getToken());
        params.put("mobile", account.getMobile());
        params.put("pay_password", level2Pwd);
        // The SMS code and verification token from step one are sent together; the token goes
        // under the key "tokens".
        params.put("sms_code", verifyCode);
        params.put("tokens", verifyToken);
        ClientRequest.with().post(HostConstants.modPayPasswordNew, params, new Callback.PrepareCallback<String, ResultBody<Account>>() {
            @Override
            public ResultBody<Account> prepare(String rawResult) throws Throwable {
                // Parsing is left to Account.format; only its code and msg are used below.
                return Account.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<Account> result) {
                loadingDialog.dismiss();
                // hasSecurityCode picks the toast: a "modified" message when a password already
                // existed, a "set" message otherwise.
                if (result.getCode() == 1 && onCompletedCallback != null) {
                    ToastHelper.show(hasSecurityCode ? "修改成功" : "设置成功");
                    onCompletedCallback.run();
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastHelper.show("网络异常");
                LogUtil.e(ex.getMessage());
                loadingDialog.dismiss();
            }
        });
    }
}
