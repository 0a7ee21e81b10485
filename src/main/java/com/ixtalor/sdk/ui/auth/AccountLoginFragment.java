/*
 * Drives the account-and-password login screen shown inside the auth switcher: initView wires the
 * password-visibility toggle, the saved-login popup, the forgot-password flow and the login
 * button. doLogin strips spaces from both fields, rejects empty input with a toast, posts the
 * credentials, and parses the reply into a ResultBody of Account. A reply with code 1 is saved
 * through AccountHelper, and only after that save finishes is onAuthSuccess raised. Rejected
 * logins, save failures and request errors go to onAuthFailure with the server code, -2 or -1.
 */
package com.ixtalor.sdk.ui.auth;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.data.model.LoginRecord;
import com.ixtalor.sdk.ui.auth.adapter.LoginListAdapter;
import com.ixtalor.sdk.ui.auth.callback.OnAuthResultCallback;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 *     desc   : 账号登录
 * </pre>
 */
public class AccountLoginFragment extends BaseFragment {

    private ImageView xtLookPwdIcon;
    /**
     * Keeps the most recent record popup so a new one can dismiss the old one, and so the list's
     * item click can close it.
     */
    private PopupWindow loginRecordWindow;

    private EditText xtEditAccount;
    private EditText xtEditPassword;
    /**
     * Gets every login outcome; when it is null, nothing hears of a login, and only the toast of a
     * rejected login's server message is left.
     */
    private OnAuthResultCallback onAuthResultCallback;
    private LoadingDialogWrapper loadingDialog;

    public static AccountLoginFragment getDefault() {
        return new AccountLoginFragment();
    }

    public void setOnAuthResultCallback(OnAuthResultCallback onAuthResultCallback) {
        this.onAuthResultCallback = onAuthResultCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_pwd_login";
    }

    @Override
    protected void initView(View rootView) {
        // doLogin shows this dialog before the request; every reply path in its callback dismisses
        // it.
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        xtEditAccount = findViewById(rootView, "xt_edit_account");
        xtEditPassword = findViewById(rootView, "xt_edit_password");
        xtLookPwdIcon = findViewById(rootView, "xt_rl_look_pwd_icon");
        xtLookPwdIcon
                .setOnClickListener(v -> setPasswordEye(xtEditPassword));
        ViewHelper.setSingleClick(findViewById(rootView, "xt_rl_record_icon")
                , v -> showLoginRecordWindow());
        ViewHelper.setSingleClick(findViewById(rootView, "xt_forget_password")
                , v -> showForgetPasswordDialog());
        ViewHelper.setSingleClick(findViewById(rootView, "xt_tv_login")
                , v -> doLogin());
    }

    /**
     * 显示登录记录弹窗
     */
    private void showLoginRecordWindow() {
        // Opening the popup again first closes the previous one, so two popups never stack over
        // the account field.
        if (loginRecordWindow != null) {
            loginRecordWindow.dismiss();
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int layoutId = ResHelper.getLayout(getActivity(), "xt_popwind_login_record");
        View rootView = inflater.inflate(layoutId, null);
        ListView listView = findViewById(rootView, "list");
        // The listener below indexes this same list that the adapter displays, so a tapped
        // position maps straight to its record.
        List<LoginRecord> loginRecord = AccountHelper.getDefault().getLoginRecord();
        LoginListAdapter loginListAdapter = new LoginListAdapter(getActivity(), loginRecord);
        listView.setAdapter(loginListAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String account = loginRecord.get(position).getAccount();
            xtEditAccount.setText(account);
            loginRecordWindow.dismiss();
        });
        // The cast needs the account field's parent to be a LinearLayout. The popup takes that
        // row's width and drops 10 px below it, so it lines up under the input row.
        LinearLayout linearLayout = (LinearLayout) xtEditAccount.getParent();
        loginRecordWindow = new PopupWindow(getActivity());
        loginRecordWindow.setContentView(rootView);
        loginRecordWindow.setWidth(linearLayout.getWidth());
        loginRecordWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        loginRecordWindow.setOutsideTouchable(false);
        loginRecordWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loginRecordWindow.showAsDropDown(linearLayout, 0, 10);
        loginRecordWindow.setOnDismissListener(() -> {
        });
    }

    /**
     * 设置密码是否显示明文
     * (145: 明文密码输入类型, 129: 密文密码输入类型)
     */
    private void setPasswordEye(EditText editText) {
        int inputType = editText.getInputType();
        // Only the exact visible-password combination switches back to hidden. Any other type
        // falls to the else branch and becomes visible, so a field starting as hidden shows its
        // text on the first tap and hides it on the second.
        if (inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            // 切换为密文显示
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            xtLookPwdIcon.setImageDrawable(getDrawable("xt_password_unlook"));
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            xtLookPwdIcon.setImageDrawable(getDrawable("xt_password_look"));
        }
        // Moves the cursor to the end of the text after the input type changes.
        editText.setSelection(editText.getText().toString().length());
    }

    /**
     * 显示忘记密码弹窗
     */
    private void showForgetPasswordDialog() {
        ForgetPasswordDialog forgetPasswordDialog = new ForgetPasswordDialog();
        forgetPasswordDialog.showDialog(getActivity().getFragmentManager());
        // The callback is attached just after showing the dialog; it passes the mobile number,
        // code and token on to the reset dialog.
        forgetPasswordDialog
                .setCallback((mobile, code, token) ->
                        showResetPasswordDialog(mobile, code, token));
    }

    /**
     * 显示重置密码弹窗
     */
    private void showResetPasswordDialog(String mobile, String code, String token) {
        String tag = ResetPasswordDialog.class.getSimpleName();
        // The reset dialog gets those three values as a Bundle built by its own toBundle, shown
        // under its class's simple name as tag.
        Bundle arg = ResetPasswordDialog.toBundle(mobile, code, token);
        ResetPasswordDialog resetPasswordDialog = new ResetPasswordDialog();
        resetPasswordDialog.showDialog(
                getActivity().getFragmentManager()
                , tag
                , arg
        );
    }

    /**
     * 执行登录.
     */
    private void doLogin() {
        // Removes every run of space characters anywhere in the text, so "ab  c d" becomes "abcd";
        // tabs and other whitespace stay. The password below is stripped the same way before both
        // emptiness checks.
        String accountText = TextHelper.getEditText(xtEditAccount)
                .replaceAll(" +", "");
        if (TextHelper.isEmpty(accountText)) {
            ToastHelper.show("请输入3011账号或手机号!");
            return;
        }
        String password = TextHelper.getEditText(xtEditPassword)
                .replaceAll(" +", "");
        if (TextHelper.isEmpty(password)) {
            ToastHelper.show("请输入账号密码!");
            return;
        }
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("username", accountText);
        hashMap.put("password", password);
        loadingDialog.show();
        ClientRequest.with().post(HostConstants.login, hashMap, new Callback.PrepareCallback<String, ResultBody<Account>>() {

            @Override
            public ResultBody<Account> prepare(String result) throws Throwable {
                // Turns the raw response string into a ResultBody before onSuccess sees it.
                return Account.format(result);
            }

            @Override
            public void onSuccess(ResultBody<Account> resultBody) {
                // The mode is stored before the code check, so even a rejected login makes
                // AuthSwitcherDialog.initData open on the account tab next time.
                PreferencesHelper.getDefault().put(AuthSwitcherDialog.KEY_AUTH_MODE, AuthType.ACCOUNT.name());
                loadingDialog.dismiss();
                // 1 is the only success code here; any other code is logged, shown as a toast and
                // passed on with the server's message.
                if (resultBody.getCode() != 1) {
                    LogUtil.e("登录失败:" + resultBody.getMsg());
                    ToastHelper.show(resultBody.getMsg());
                    if (onAuthResultCallback != null) {
                        onAuthResultCallback.onAuthFailure(resultBody.getCode(), resultBody.getMsg());
                    }
                    return;
                }
                Account account = resultBody.getData();
                // Success is reported only from the save callback, with the trimmed typed text as
                // the login name; a save that does not complete is reported as code -2.
                AccountHelper.getDefault()
                        .save(account, accountText, AuthType.ACCOUNT, isSaveCompleted -> {
                            if (onAuthResultCallback != null) {
                                if (isSaveCompleted) {
                                    onAuthResultCallback.onAuthSuccess(account, AuthType.ACCOUNT);
                                } else {
                                    ToastHelper.show("登录失败");
                                    onAuthResultCallback.onAuthFailure(-2, "登录失败");
                                }
                            }
                        });
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // Reported as -1 with no toast of its own here; AuthSwitcherDialog.onAuthFailure
                // is the one that shows the message.
                loadingDialog.dismiss();
                if (onAuthResultCallback != null) {
                    onAuthResultCallback.onAuthFailure(-1, "网络异常");
                }
            }
        });
    }

}
