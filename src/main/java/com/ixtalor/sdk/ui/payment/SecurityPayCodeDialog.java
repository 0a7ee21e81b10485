/*
 * Bottom-anchored dialog that collects a six-character payment password plus an optional
 * password-free toggle and verifies them with the server. On submit it hides the keyboard,
 * requires a login token and a six-character entry, and posts token, pay_password and is_free to
 * checkPayPassword. A response code of 1 with a registered callback passes the returned pay_token
 * to onCallback and dismisses the dialog. Any other response shows its message, and a network
 * error shows a generic toast. The window width is recomputed in onStart and on every
 * configuration change.
 */
package com.ixtalor.sdk.ui.payment;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.SoftKeyboardHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.core.widget.CustomPasswordInputView;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 安全支付密码对话框
 */
public class SecurityPayCodeDialog extends BaseDialogFragment {

    /**
     * 回调支付安全码
     */
    private Callback.Callable<String> onCallback;

    public void setOnCallback(Callback.Callable<String> onCallback) {
        this.onCallback = onCallback;
    }

    private CustomPasswordInputView customPwdInput;
    private TextView tvNoSecret;

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_security_pay_code";
    }

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.BottomSheetDialog";
    }

    @Override
    protected void initView(View rootView) {
        // Back presses and outside touches cannot dismiss the dialog; it closes only through the
        // cancel button or a successful check.
        setCancelable(false);

        customPwdInput = findViewById(rootView, "xt_custom_pwd_input");

        // 是否免密支付
        tvNoSecret = findViewById(rootView, "xt_tv_no_secret");
        // Passes the current selected state, which setCheckBox flips: an unselected toggle gets
        // the "check" drawable and becomes selected.
        tvNoSecret.setOnClickListener(view -> setCheckBox(tvNoSecret.isSelected()));

        // 取消密码输入
        findViewById(rootView, "xt_tv_cancel").setOnClickListener(view -> dismiss());

        // 提交密码
        ViewHelper.setSingleClick(findViewById(rootView, "xt_tv_submit"), view -> checkSecurityPayCode());
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onStart() {
        super.onStart();
        refreshWindowSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshWindowSize();
    }

    private void refreshWindowSize() {
        if (getActivity().getWindow() == null) return;
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // Uses full screen width in portrait and half in landscape, e.g. 2340 px wide in landscape
        // gives 1170 px; the height wraps content.
        double factor = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1.0 : 0.5;
        int width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), factor).intValue();
        setDialogWidthAndHeight(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 设置复选框的状态
     *
     * @param isSelected 是否已选中
     */
    private void setCheckBox(boolean isSelected) {
        Drawable drawable = getDrawable(isSelected ? "xt_wallet_pay_type_normal" : "xt_wallet_pay_type_check");
        // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
        // to its intrinsic minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tvNoSecret.setCompoundDrawables(drawable, null, null, null);
        tvNoSecret.setSelected(!isSelected);
    }

    /**
     * 检查安全支付码是否正确
     */
    private void checkSecurityPayCode() {
        //隐藏软键盘
        SoftKeyboardHelper.hideSoftInput(customPwdInput);

        // 验证登录
        String token = AccountHelper.getDefault().getToken();
        // Without a login token no request is sent; only a toast is shown.
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录!");
            return;
        }

        String securityPayCode = customPwdInput.getPasswordString();
        // Rejects empty input and any length other than 6, so a 5-character entry only toasts.
        if (TextHelper.isEmpty(securityPayCode) || securityPayCode.length() != 6) {
            ToastHelper.show("请输入6位纯数字的支付密码");
            return;
        }

        // 是否免密支付
        boolean isNoSecret = tvNoSecret.isSelected();

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("pay_password", securityPayCode);
        // The password-free choice is sent as "1" when selected and "0" otherwise.
        params.put("is_free", String.valueOf(isNoSecret ? 1 : 0));
        ClientRequest.with().post(HostConstants.checkPayPassword, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String response) throws Throwable {
                JSONObject jsonObject = new JSONObject(response);
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");
                // pay_token is read only when "data" is a JSON object; otherwise the result
                // carries no data.
                if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
                    String payToken = jsonObject.optJSONObject("data").optString("pay_token");
                    return ResultBody.create(payToken, code, msg);
                }
                return ResultBody.create(code, msg);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                // With code 1 but no callback registered, this falls to the else branch and toasts
                // the server message, leaving the dialog open.
                if (result.getCode() == 1 && onCallback != null) {
                    onCallback.call(result.getData());
                    dismissAllowingStateLoss();
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network failure only toasts; the dialog stays open so the user can submit
                // again.
                ToastHelper.show("网络异常");
            }
        });
    }

}
