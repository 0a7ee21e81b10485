/*
 * Collects a new password twice and posts it to the forget-password endpoint, together with the
 * mobile number, SMS code and token passed in through the arguments. A caller builds those
 * arguments with toBundle, and initData copies them into fields. initView wires the two eye icons,
 * the back button and the submit button. resetPassword runs local checks, shows the loading dialog
 * and posts the form; the request closes the dialog only when a reply is parsed, while a network
 * error leaves it open for another try. The width is recomputed on each resume and configuration
 * change.
 */
package com.ixtalor.sdk.ui.auth;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.SoftKeyboardHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.Map;

public class ResetPasswordDialog extends BaseDialogFragment {
    /**
     * Argument keys shared by toBundle and initData; if they differ, the matching fields read back
     * as null.
     */
    private static final String EXTRA_MOBILE = "mobile";
    private static final String EXTRA_SMS_CODE = "sms_code";
    private static final String EXTRA_TOKEN = "token";
    private EditText newPassword, againNewPassword;
    /**
     * Filled once in initData and sent as they are in the mobile, sms_code and token form fields.
     * They stay null when no arguments were set.
     */
    private String phone, code, tokenCode;
    private LoadingDialogWrapper loadingDialog;
    private ImageView lookNewPwdIcon, lookAgainNewPwdIcon;

    /**
     * Builds the arguments that initData expects. A null value is stored as null, and the request
     * map then holds null for that key.
     */
    public static Bundle toBundle(String mobile, String code, String token){
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_MOBILE, mobile);
        bundle.putString(EXTRA_SMS_CODE, code);
        bundle.putString(EXTRA_TOKEN, token);
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_forget_password";
    }

    @Override
    protected void initView(View view) {
        // Created once per view; resetPassword shows it, and both request outcomes dismiss it.
        this.loadingDialog = LoadingDialogWrapper.create(getActivity());
        newPassword = findViewById(view, "xt_et_new_password");
        lookNewPwdIcon = findViewById(view, "xt_look_new_pwd_icon");
        againNewPassword = findViewById(view, "xt_et_again_new_password");
        lookAgainNewPwdIcon = findViewById(view, "xt_look_again_new_pwd_icon");
        // Each icon toggles only its own field, so the two fields can be masked differently.
        lookNewPwdIcon.setOnClickListener(v -> setPasswordEye(newPassword, lookNewPwdIcon));
        lookAgainNewPwdIcon.setOnClickListener(v -> setPasswordEye(againNewPassword, lookAgainNewPwdIcon));
        findViewById(view, "xt_tv_back").setOnClickListener(v -> dismissAllowingStateLoss());
        ViewHelper.setSingleClick(findViewById(view, "xt_tv_submit"), v -> resetPassword());
    }

    @Override
    protected void initData() {
        // The back key and outside touches do not close the dialog, so only the back view or a
        // parsed server reply does.
        setCancelable(false);
        // Falls back to an empty bundle so the reads below give null instead of throwing when no
        // arguments were set.
        Bundle bundle = Bundle.EMPTY;
        if (getArguments() != null)
            bundle = getArguments();
        phone = bundle.getString(EXTRA_MOBILE);
        code = bundle.getString(EXTRA_SMS_CODE);
        tokenCode = bundle.getString(EXTRA_TOKEN);
    }

    @Override
    public void onResume() {
        super.onResume();
        setWindowSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setWindowSize();
    }

    private void setWindowSize() {
        if (getActivity().getWindow() == null) {
            return;
        }
        // Width is 75% of the screen in portrait and 50% otherwise, e.g. a 1080 px wide screen
        // gives 810 px in portrait; the height wraps its content.
        double scale = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0.75 : 0.5;
        // The product is turned into whole pixels with intValue; in landscape a 1080 px wide
        // screen gives 540 px.
        int width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), scale).intValue();
        setDialogWidthAndHeight(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Chooses the branch by comparing the field's whole input type with
     * TYPE_TEXT_VARIATION_VISIBLE_PASSWORD alone. Each branch installs a DigitsKeyListener whose
     * getInputType reports the new state, so the next click reads that value back and goes the
     * other way. The first click goes to the visible branch unless the layout gives exactly that
     * type. Both listeners accept only ASCII letters and digits, so no other character can be
     * typed after a toggle.
     */
    private void setPasswordEye(EditText password, ImageView imageView) {
        if (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD == password.getInputType()) {
            password.setKeyListener(new DigitsKeyListener() {
                @Override
                public int getInputType() {
                    return InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }

                @Override
                protected char[] getAcceptedChars() {
                    return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
                }
            });
            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            imageView.setImageDrawable(getDrawable("xt_password_unlook"));
        } else {
            password.setKeyListener(new DigitsKeyListener() {
                @Override
                public int getInputType() {
                    return InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                }

                @Override
                protected char[] getAcceptedChars() {
                    return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
                }
            });
            password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            imageView.setImageDrawable(getDrawable("xt_password_look"));
        }
        // Puts the cursor after the last character so that typing continues at the end after the
        // toggle.
        password.setSelection(password.getText().toString().length());
    }

    /**
     * Removes runs of spaces from both entries before checking them, so "ab 12" and "ab12" both
     * become "ab12" and count as a match. The checks run in order (empty, mismatch, format); the
     * first one that fails shows its toast and returns before any request is made.
     */
    private void resetPassword() {
        SoftKeyboardHelper.hideSoftInput(againNewPassword);
        String password = TextHelper.getEditText(newPassword).replaceAll(" +", "");
        String againPassword = TextHelper.getEditText(againNewPassword).replaceAll(" +", "");
        if (TextHelper.isEmpty(password)) {
            ToastHelper.show("请输入新密码");
            return;
        }
        if (!password.equals(againPassword)) {
            ToastHelper.show("两次密码输入不一致");
            return;
        }
        // The format rule is whatever TextHelper.verifyPassword accepts. The toasts here and below
        // are the user-facing texts.
        if (!TextHelper.verifyPassword(password) || !TextHelper.verifyPassword(againPassword)) {
            ToastHelper.show("密码格式不正确");
            return;
        }
        // Form field names the endpoint receives; the password sent is the one with spaces
        // removed.
        Map<String, String> map = new HashMap<>();
        map.put("mobile", phone);
        map.put("sms_code", code);
        map.put("password", password);
        map.put("token", tokenCode);
        loadingDialog.show();
        // prepare turns the raw response string into a ResultBody of Account before onSuccess sees
        // it.
        ClientRequest.with().post(HostConstants.forgetPasswordNew, map, new Callback.PrepareCallback<String, ResultBody<Account>>() {
            @Override
            public ResultBody<Account> prepare(String rawResult) throws Throwable {
                return Account.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<Account> result) {
                loadingDialog.dismiss();
                // Code 1 counts as success. Any other code shows the server's message, and in both
                // cases the dialog closes.
                if (result.getCode() == 1) {
                    ToastHelper.show("重置密码成功");
                } else {
                    ToastHelper.show(String.format("重置密码失败：%s", result.getMsg()));
                }
                dismissAllowingStateLoss();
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
