/*
 * Runs the first step of setting a security password: it asks the server to text a code to the
 * entered mobile number, then checks that code and hands the result to its owner. initView binds
 * the fields and click handlers, initData hooks the countdown to the send button, and sendCode and
 * checkVerifyCode each check input locally before posting. The countdown starts only after a send
 * succeeds, and it is stopped when verification begins or the view is destroyed. A passed check
 * calls onCompletedCallback with the typed code and the token the server returned.
 */
package com.ixtalor.sdk.ui.account;

import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.CustomCountDownTimer;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.SoftKeyboardHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 设置安全密码第一步：验证手机号
 */
public class SettingSecurityCode1Fragment extends BaseFragment {

    /**
     * One countdown is shared by sending, verifying and view teardown. Its callback, set in
     * initData, disables the send button while it runs and restores the button when it finishes.
     */
    private final CustomCountDownTimer countDownTimer = new CustomCountDownTimer(60000, 1000);

    private LoadingDialogWrapper loadingDialog;

    private EditText etMobile;
    private EditText etCode;
    private TextView tvGetCode;

    /**
     * Receives a pair: the typed SMS code first, then the verification token from the server.
     * While it is unset, a passed check shows the failure toast instead.
     */
    private Callback.Callable<Pair<String, String>> onCompletedCallback;

    public void setOnCompletedCallback(Callback.Callable<Pair<String, String>> onCompletedCallback) {
        this.onCompletedCallback = onCompletedCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_setting_security_code_1";
    }

    @Override
    protected void initView(View contentView) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());

        etMobile = findViewById(contentView, "xt_et_account");
        etCode = findViewById(contentView, "xt_et_code");
        tvGetCode = findViewById(contentView, "xt_tv_send");
        ViewHelper.setSingleClick(tvGetCode, this::sendCode);

        ViewHelper.setSingleClick(findViewById(contentView, "xt_tv_next"), this::checkVerifyCode);
    }

    @Override
    protected void initData() {

        countDownTimer.setCallback(new CustomCountDownTimer.Callback() {
            // 倒计时执行
            @Override
            public void onTick(long millisUntilFinished) {
                tvGetCode.setEnabled(false);
                tvGetCode.setBackgroundResource(getDrawableId("xt_btn_down_bg_e1"));
                tvGetCode.setText(String.format("%ss", millisUntilFinished));
            }

            // 倒计时完成
            @Override
            public void onFinish() {
                tvGetCode.setEnabled(true);
                tvGetCode.setText("重新获取");
                tvGetCode.setBackgroundResource(getDrawableId("xt_btn_down_bg"));
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops ticks from reaching tvGetCode after the fragment's views are gone.
        countDownTimer.cancel();
        super.onDestroyView();
    }

    /**
     * Checks login and then the mobile number, showing a toast and returning at the first failure.
     * Only when all checks pass does it show the loading dialog and post the send request.
     */
    private void sendCode(View v) {
        SoftKeyboardHelper.hideSoftInput(v);
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请登录");
            return;
        }
        // Removes every run of spaces, so "138 0013 8000" is sent as "13800138000".
        // checkVerifyCode applies the same rule, so both requests use the same number.
        String mobile = TextHelper.getEditText(etMobile).replaceAll(" +", "");
        if (TextHelper.isEmpty(mobile)) {
            ToastHelper.show("请输入手机号");
            return;
        }
        if (!TextHelper.isMobile(mobile)) {
            ToastHelper.show("手机号格式不正确");
            return;
        }

        loadingDialog.show();

        // The token is checked above but not sent here; the request carries the number, the fixed
        // type "modPaycode" and the stored username.
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("type", "modPaycode");
        params.put("username", AccountHelper.getDefault().getUsername());
        ClientRequest.with().post(HostConstants.manySendCode, params, new Callback.PrepareCallback<String, ResultBody<Integer>>() {
            @Override
            public ResultBody<Integer> prepare(String rawResult) throws Throwable {
                LogUtil.e("设置安全密码，获取验证码：" + rawResult);
                JSONObject jsonObject = new JSONObject(rawResult);
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");

                // When the response has a "data" object, its "status" becomes the result data
                // alongside code and msg. For {"code":1,"msg":"ok","data":{"status":1}} the result
                // holds status 1 and code 1.
                if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
                    final JSONObject dataJson = jsonObject.optJSONObject("data");
                    int status = dataJson != null ? dataJson.optInt("status") : 0;
                    return ResultBody.create(status, code, msg);
                }
                return ResultBody.create(code, msg);
            }

            @Override
            public void onSuccess(ResultBody<Integer> result) {
                loadingDialog.dismiss();
                // Both code and status must be 1 before the countdown starts. Any other outcome
                // shows the server's msg and leaves the send button enabled.
                if (result.getCode() == 1 && result.getData() != null && result.getData() == 1) {
                    ToastHelper.show("发送验证成功");
                    countDownTimer.start();
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The dialog is dismissed on this path as well as on success, so a failed request
                // does not leave it showing.
                ToastHelper.show("网络异常");
                LogUtil.e(ex.getMessage());
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Checks login, number and code, then posts them to the server. The token in the reply is what
     * the second step needs.
     */
    private void checkVerifyCode(View v) {

        // Stops any running countdown and calls onFinish directly, so the send button is
        // re-enabled with its retry text right away, even if a check below then fails.
        countDownTimer.cancel();
        countDownTimer.onFinish();

        SoftKeyboardHelper.hideSoftInput(v);
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        String mobile = TextHelper.getEditText(etMobile).replaceAll(" +", "");
        if (TextHelper.isEmpty(mobile)) {
            ToastHelper.show("请输入手机号码");
            return;
        }
        if (!TextHelper.isMobile(mobile)) {
            ToastHelper.show("请输入正确的手机号码");
            return;
        }

        // Marked final because the success callback reads it to build the pair passed on.
        final String verifyCode = TextHelper.getEditText(etCode).replaceAll(" +", "");
        if (TextHelper.isEmpty(verifyCode)) {
            ToastHelper.show("请输入短信验证码");
            return;
        }

        loadingDialog.show();

        // Unlike sendCode, this request sends the login token together with the number and the SMS
        // code.
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("mobile", mobile);
        params.put("sms_code", verifyCode);
        ClientRequest.with().post(HostConstants.modPaycode, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String rawResult) throws Throwable {
                // 响应中含有验证令牌，不写入日志
                LogUtil.e("设置安全码，验证手机号");
                JSONObject jsonObject = new JSONObject(rawResult);
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");

                // A "data" object carries the verification token under "token"; a reply like
                // {"code":1,"data":{"token":"t1"}} yields data "t1".
                if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
                    final JSONObject dataJson = jsonObject.optJSONObject("data");
                    String verifyToken = dataJson != null ? dataJson.optString("token") : "";
                    return ResultBody.create(verifyToken, code, msg);
                }
                return ResultBody.create(code, msg);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                loadingDialog.dismiss();
                if (result.getCode() == 1) {
                    // A code of 1 alone is not enough: an empty token or an unset callback falls
                    // through to the generic failure toast.
                    if (TextHelper.isNotEmpty(result.getData()) && onCompletedCallback != null) {
                        onCompletedCallback.call(Pair.create(verifyCode, result.getData()));
                    } else {
                        ToastHelper.show("验证失败");
                    }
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
