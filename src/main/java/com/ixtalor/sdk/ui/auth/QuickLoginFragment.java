/*
 * Runs a quick-register screen. On initData it asks the server for a generated username and fills
 * the account field; the user then sets a password, and the register link posts both with channel
 * and device data. When registration returns code 1, the fragment immediately logs in with the
 * returned username and the same password, saves the account under AuthType.QUICK and reports to
 * the OnAuthResultCallback. An eye icon toggles the password field between hidden and visible, and
 * a separate link opens an authorization page through Constant.start3011APP.
 */
package com.ixtalor.sdk.ui.auth;

import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.DeviceHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.Constant;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.channel.ChannelHelper;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.ui.auth.callback.OnAuthResultCallback;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Unlike MobileLoginFragment, clicks are bound with plain setOnClickListener, and a network error
 * during login shows no toast when no callback is set.
 */
public class QuickLoginFragment extends BaseFragment {

    private EditText xtEditAccount;
    private EditText xtEditPassword;
    private TextView xtRegister;
    private ImageView xtLookPwdIcon;
    private TextView xtAppAuthorization;
    private LoadingDialogWrapper loadingDialog;
    /**
     * Null until setOnAuthResultCallback is called; doLogin checks it before every use.
     */
    private OnAuthResultCallback onAuthResultCallback;

    public static QuickLoginFragment getDefault() {
        return new QuickLoginFragment();
    }

    public void setOnAuthResultCallback(OnAuthResultCallback onAuthResultCallback) {
        this.onAuthResultCallback = onAuthResultCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_quick_login";
    }

    @Override
    protected void initView(View rootView) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        xtEditAccount = findViewById(rootView, "xt_edit_account");
        xtEditPassword = findViewById(rootView, "xt_edit_password");
        xtLookPwdIcon = findViewById(rootView, "xt_rl_look_pwd_icon");
        xtRegister = findViewById(rootView, "xt_tv_register");
        xtAppAuthorization = findViewById(rootView, "xt_app_authorization");

        // registerAccount validates both fields before any request is made.
        xtRegister.setOnClickListener(v -> registerAccount());
        xtLookPwdIcon.setOnClickListener(v -> setPasswordEye(xtEditPassword));

        // The target is built by formatting APP_AUTH_URL with AUTHORIZATION.
        xtAppAuthorization.setOnClickListener(v ->
                Constant.start3011APP(getActivity(), String.format(Constant.APP_AUTH_URL, Constant.AUTHORIZATION)));


    }

    /**
     * The current input type chooses the direction: if it equals
     * TYPE_TEXT_VARIATION_VISIBLE_PASSWORD the field is masked, otherwise it is revealed.
     * setKeyListener makes the listener's getInputType the field's input type, so each branch
     * installs the variation the next check reads, and taps alternate between the two branches.
     */
    private void setPasswordEye(EditText editText) {
        if (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD == editText.getInputType()) {
            editText.setKeyListener(new DigitsKeyListener() {
                @Override
                protected char[] getAcceptedChars() {
                    // Both branches accept only ASCII letters and digits, so toggling also
                    // restricts what can be typed into the field.
                    return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
                }

                @Override
                public int getInputType() {
                    return InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
            });
            // PasswordTransformationMethod masks the characters, while the other branch uses
            // HideReturnsTransformationMethod to show them as plain text.
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            xtLookPwdIcon.setImageDrawable(getDrawable("xt_password_unlook"));
        } else {
            editText.setKeyListener(new DigitsKeyListener() {
                @Override
                protected char[] getAcceptedChars() {
                    return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
                }

                @Override
                public int getInputType() {
                    return InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                }
            });
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            xtLookPwdIcon.setImageDrawable(getDrawable("xt_password_look"));
        }
        // The cursor is put back after the last character once the listener and transformation
        // have been swapped.
        editText.setSelection(editText.getText().toString().length());
    }

    @Override
    protected void initData() {
        // getGenerateUsername shows loadingDialog, so initView must have run before initData.
        getGenerateUsername();

    }

    private void getGenerateUsername() {
        loadingDialog.show();
        ClientRequest.with()
                .post(HostConstants.getGenerateUsername, new Callback.PrepareCallback<String, ResultBody<String>>() {
                    @Override
                    public ResultBody<String> prepare(String result) throws Throwable {
                        // Parsed by hand rather than through ResultBody.format: data is read only
                        // when code is 1, and a missing code reads as 0 through optInt, which
                        // falls through to the data-less create.
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        if (code == 1) {
                            String data = jsonObject.optString("data");
                            return ResultBody.create(data, code, msg);
                        }
                        return ResultBody.create(code, msg);
                    }

                    @Override
                    public void onSuccess(ResultBody<String> result) {

                        loadingDialog.dismiss();
                        // The password is cleared on every parsed response, including ones whose
                        // code is not 1, so no old password is left beside a new username.
                        xtEditPassword.getText().clear();
                        if (result.getCode() == 1) {
                            // Only code 1 fills the account field; otherwise the field keeps what
                            // it held.
                            xtEditAccount.setText(result.getData());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // Failure is only logged at info level; no toast appears and the fields
                        // stay unchanged.
                        LogUtil.i("生成账号失败：" + ex.getMessage());
                        loadingDialog.dismiss();
                    }

                });
    }

    private void registerAccount() {
        // Spaces are removed before the checks, so "ab cd1234" is validated and sent as
        // "abcd1234".
        String username = TextHelper.getEditText(xtEditAccount).replaceAll(" +", "");
        if (TextHelper.isEmpty(username)) {
            ToastHelper.show("用户名不能为空");
            return;
        }
        if (!TextHelper.verifyAccount(username)) {
            ToastHelper.show("用户名为字母开头的6-15位数字、字母组合");
            return;
        }
        String password = TextHelper.getEditText(xtEditPassword).replaceAll(" +", "");
        if (TextHelper.isEmpty(password)) {
            ToastHelper.show("请设置密码");
            return;
        }
        if (!TextHelper.verifyPassword(password)) {
            ToastHelper.show(getString("xt_string_pwd_format_tips"));
            return;
        }
        Map<String, String> map = new HashMap<>();
        // mobile, sms_code and email are always sent as empty strings alongside username and
        // password.
        map.put("mobile", "");
        map.put("sms_code", "");
        map.put("username", username);
        map.put("password", password);
        map.put("email", "");
        // The channel is fetched once, so its id and name come from the same object.
        ChannelHelper.Channel channel = ChannelHelper.with().getChannel();
        map.put("promote_id", channel.getChannelId());
        map.put("promote_account", channel.getChannelName());

        map.put("mobileconfig", DeviceHelper.getDeviceInfo());
        loadingDialog.show();
        ClientRequest.with()
                .post(HostConstants.register, map, new Callback.PrepareCallback<String, ResultBody<Account>>() {
                    @Override
                    public ResultBody<Account> prepare(String result) throws Throwable {
                        return Account.format(result);
                    }

                    @Override
                    public void onSuccess(ResultBody<Account> result) {
                        loadingDialog.dismiss();
                        if (result.getCode() == 1) {
                            ToastHelper.show("注册成功");
                            // Login uses the username the server returned, not the typed one,
                            // together with the password validated above; doLogin shows the dialog
                            // again.
                            doLogin(result.getData().getUsername(), password);
                        } else {
                            LogUtil.e("注册失败:" + result.getMsg());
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

    /**
     * Called only from registerAccount's success path, so it does no validation of its own.
     */
    private void doLogin(String accountText, String password) {
        Map<String, String> map = new HashMap<>();
        map.put("username", accountText);
        map.put("password", password);
        loadingDialog.show();
        ClientRequest.with()
                .post(HostConstants.login, map, new Callback.PrepareCallback<String, ResultBody<Account>>() {
                    @Override
                    public ResultBody<Account> prepare(String result) throws Throwable {
                        return Account.format(result);
                    }

                    @Override
                    public void onSuccess(ResultBody<Account> result) {
                        // The whole result is logged at error level on every parsed response.
                        LogUtil.e(result.toString());
                        // QUICK is stored as the auth mode before the result code is checked, so
                        // it is written even when the login is rejected.
                        PreferencesHelper.getDefault().put(AuthSwitcherDialog.KEY_AUTH_MODE, AuthType.QUICK.name());
                        loadingDialog.dismiss();
                        if (result.getCode() == 1) {
                            Account account = result.getData();
                            // The account is saved under the username passed in; success is
                            // reported only after the save completes, and a failed save reports
                            // code -2.
                            AccountHelper.getDefault().save(account, accountText, AuthType.QUICK, isSaveCompleted -> {
                                if (onAuthResultCallback != null) {
                                    if (isSaveCompleted) {
                                        onAuthResultCallback.onAuthSuccess(account, AuthType.QUICK);
                                    } else {
                                        ToastHelper.show("登录失败");
                                        onAuthResultCallback.onAuthFailure(-2, "登录失败");
                                    }
                                }
                            });
                        } else {
                            LogUtil.e("登录失败:" + result.getMsg());
                            ToastHelper.show(result.getMsg());
                            if (onAuthResultCallback != null) {
                                // Server rejections pass the server's code and message to the
                                // callback unchanged.
                                onAuthResultCallback.onAuthFailure(result.getCode(), result.getMsg());
                            }
                        }

                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        loadingDialog.dismiss();
                        // Network failures report code -1 to the callback; with no callback set,
                        // nothing is shown to the user.
                        if (onAuthResultCallback != null) {
                            onAuthResultCallback.onAuthFailure(-1, "网络异常");
                        }
                    }

                });
    }


}
