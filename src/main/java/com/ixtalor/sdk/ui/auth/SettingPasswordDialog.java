/*
 * Asks for one password, removes its spaces and hands it, along with the dialog itself, to an
 * OnSettingPasswordCallback. The dialog makes no checks and never closes itself, so validating and
 * dismissing are left to the callback. An eye icon toggles whether the text is visible, and the
 * width follows the orientation on resume and configuration change.
 */
package com.ixtalor.sdk.ui.auth;

import android.content.res.Configuration;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.SoftKeyboardHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ViewHelper;

public class SettingPasswordDialog extends BaseDialogFragment {
    /**
     * When this is null, submit does nothing, and since the dialog cannot be cancelled it stays
     * open.
     */
    private OnSettingPasswordCallback callback;
    private ImageView xtLookPwdIcon;
    private EditText etPassword;

    public void setCallback(OnSettingPasswordCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_setting_password";
    }

    @Override
    protected void initView(View view) {
        setCancelable(false);
        this.etPassword = findViewById(view, "xt_et_again_new_password");
        this.xtLookPwdIcon = findViewById(view, "xt_look_pwd_icon");
        xtLookPwdIcon.setOnClickListener(v -> {
            setPasswordEye(etPassword);
        });
        ViewHelper.setSingleClick(findViewById(view, "xt_tv_submit"), v -> {
            SoftKeyboardHelper.hideSoftInput(etPassword);
            // Removes runs of spaces, so "a b c" is passed on as "abc".
            String password = TextHelper.getEditText(etPassword).replaceAll(" +", "");
            if (null != callback)
                callback.onCallback(this, password);
        });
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
        double scale = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0.75 : 0.5;
        int width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), scale).intValue();
        setDialogWidthAndHeight(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Chooses the branch by comparing against the full TYPE_CLASS_TEXT plus visible-password value
     * and changes the type with setInputType, so no character filter is added. Any starting type
     * other than that value makes the first click show the text.
     */
    private void setPasswordEye(EditText editText) {
        if ((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == editText.getInputType()) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            xtLookPwdIcon.setImageDrawable(getDrawable("xt_password_unlook"));
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            xtLookPwdIcon.setImageDrawable(getDrawable("xt_password_look"));
        }
        //设置输入框光标处于文本的末尾
        editText.setSelection(editText.getText().toString().length());
    }

    /**
     * Receives the dialog so that the receiver can dismiss it once it accepts the password.
     */
    public interface OnSettingPasswordCallback {
        void onCallback(SettingPasswordDialog dialog, String password);
    }
}
