/*
 * Verifies a mobile number as the first step of changing the bound phone. sendCode requires a
 * stored token, validates the typed number and asks the shared manySendCode endpoint for an SMS
 * code, sending type changeMobileFirst and the account's username. submit then posts the token,
 * number and code to the changeMobileFirst endpoint. A 60-second countdown set up in initData
 * disables the send view from a successful send until the countdown ends or the next submit. The
 * completion callback runs only when the submit result has code 1 and data status 1, while code
 * 1001 shows the token alert dialog.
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
import com.ixtalor.sdk.ui.auth.TokenExceedAlertDialog;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 更换手机号验证
 */
public class BindMobile3Fragment extends BaseFragment {

    private EditText etPhone;
    private LoadingDialogWrapper loadingDialog;
    private EditText verifyCodeEdit;
    private TextView tvSendCode;
    /**
     * 60 000 ms in total with 1 000 ms ticks; final and reused, so each successful send restarts
     * this same timer.
     */
    private final CustomCountDownTimer countDownTimer = new CustomCountDownTimer(1000 * 60, 1000);
    /**
     * Run after a verified submit to move the flow on; may stay null, leaving only the toast.
     */
    private Runnable onModifyMobileVerifyCompletedCallback;

    public void setOnModifyMobileVerifyCompletedCallback(Runnable onModifyMobileVerifyCompletedCallback) {
        this.onModifyMobileVerifyCompletedCallback = onModifyMobileVerifyCompletedCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_bind_mobile_3";
    }

    @Override
    protected void initView(View view) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        // The xt_fragment_bind_mobile_3 layout must define these resource names, since lookups are
        // by string.
        etPhone = findViewById(view, "xt_et_phone");
        verifyCodeEdit = findViewById(view, "xt_et_code");
        tvSendCode = findViewById(view, "xt_tv_send");
        ViewHelper.setSingleClick(tvSendCode, this::sendCode);
        ViewHelper.setSingleClick(findViewById(view, "xt_tv_submit"), this::submit);
    }

    @Override
    protected void initData() {
        // The callbacks write to tvSendCode, which initView must have assigned before the timer is
        // first started.
        this.countDownTimer.setCallback(new CustomCountDownTimer.Callback() {
            @Override
            public void onTick(long millisUntilFinished) {
                tvSendCode.setEnabled(false);
                tvSendCode.setBackgroundResource(getDrawableId("xt_btn_down_bg_e1"));
                // The tick value is printed unchanged with an "s" suffix, so the label reflects
                // whatever unit CustomCountDownTimer supplies.
                tvSendCode.setText(String.format("%ss", millisUntilFinished));
            }

            @Override
            public void onFinish() {
                tvSendCode.setEnabled(true);
                tvSendCode.setText("重新获取");
                tvSendCode.setBackgroundResource(getDrawableId("xt_btn_down_bg"));
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps ticks from updating the send view after the fragment's view is
        // gone.
        countDownTimer.cancel();
        super.onDestroyView();
    }

    private void sendCode(View v) {
        SoftKeyboardHelper.hideSoftInput(v);
        // Unlike the bind-phone fragment, requesting a code here already needs a login token,
        // checked before the number is read.
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请登录");
            return;
        }
        // All runs of spaces are removed before checking, so "138 0000 0000" is validated and sent
        // as "13800000000".
        String mobile = TextHelper.getEditText(etPhone).replaceAll(" +", "");
        if (TextHelper.isEmpty(mobile)) {
            ToastHelper.show("请输入手机号");
            return;
        }
        if (!TextHelper.isMobile(mobile)) {
            ToastHelper.show("手机号格式不正确");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("type", "changeMobileFirst");
        // This request differs from the bind-phone code request by its type value and by this
        // stored username field.
        params.put("username", AccountHelper.getDefault().getUsername());
        loadingDialog.show();
        ClientRequest.with().post(HostConstants.manySendCode, params, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, String>>>() {
            @Override
            public ResultBody<Pair<Integer, String>> prepare(String data) throws Throwable {
                LogUtil.e("更换手机号，获取验证码："+data);
                JSONObject json = new JSONObject(data);
                int code = json.optInt("code");
                String msg = json.optString("msg");
                // A data object yields Pair(status, verify), with status 0 and verify "" when
                // either is missing; without an object-valued data the body carries only code and
                // message, which onSuccess treats as status 0.
                if (json.has("data") && json.optJSONObject("data") != null) {
                    JSONObject dataJson = json.optJSONObject("data");
                    int status = 0;
                    if (dataJson != null) {
                        status = dataJson.optInt("status");
                    }
                    String verify = "";
                    if (dataJson != null) {
                        verify = dataJson.optString("verify");
                    }
                    return ResultBody.create(Pair.create(status, verify), code, msg);
                }
                return ResultBody.create(code, msg);
            }

            @Override
            public void onSuccess(ResultBody<Pair<Integer, String>> results) {
                loadingDialog.dismiss();
                if (results.getCode() == 1) {
                    // A code counts as sent only when both the request code and the status are 1;
                    // then the returned verify string fills the code field and the countdown
                    // starts.
                    int status = results.getData() != null ? results.getData().first : 0;
                    if (status == 1) {
                        verifyCodeEdit.setText(results.getData().second);
                        ToastHelper.show( "发送验证成功");
                        countDownTimer.start();
                        return;
                    }
                    ToastHelper.show(results.getMsg());
                    return;
                }
                ToastHelper.show(results.getMsg());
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
     * 提交手机号验证信息
     */
    private void submit(View v) {
        // Runs before any checks, so the countdown is stopped and its finish step invoked even if
        // the submit is then rejected.
        countDownTimer.cancel();
        countDownTimer.onFinish();
        SoftKeyboardHelper.hideSoftInput(v);
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请登录");
            return;
        }
        String mobile = TextHelper.getEditText(etPhone).replaceAll(" +", "");
        if (TextHelper.isEmpty(mobile)) {
            ToastHelper.show("请输入手机号码");
            return;
        }
        if (!TextHelper.isMobile(mobile)) {
            ToastHelper.show("请输入正确的手机号码");
            return;
        }
        String verifyCode = TextHelper.getEditText(verifyCodeEdit).replaceAll(" +", "");
        if (TextHelper.isEmpty(verifyCode)) {
            ToastHelper.show("请输入短信验证码");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("mobile", mobile);
        params.put("sms_code", verifyCode);
        loadingDialog.show();
        // Here data.status becomes an Integer payload: {"code":1,"data":{"status":1}} gives data
        // 1, while a missing data object leaves the payload unset.
        ClientRequest.with().post(HostConstants.changeMobileFirst, params, new Callback.PrepareCallback<String, ResultBody<Integer>>() {
            @Override
            public ResultBody<Integer> prepare(String data) throws Throwable {
                JSONObject json = new JSONObject(data);
                int code = json.optInt("code");
                String msg = json.optString("msg");
                if (json.has("data") && json.optJSONObject("data") != null) {
                    JSONObject dataJson = json.optJSONObject("data");
                    int result = 0;
                    if (dataJson != null) {
                        result = dataJson.optInt("status");
                    }
                    return ResultBody.create(result, code, msg);
                }
                return ResultBody.create(code, msg);
            }

            @Override
            public void onSuccess(ResultBody<Integer> results) {
                loadingDialog.dismiss();
                if (results.getCode() == 1) {
                    // The server message is shown for every code-1 response, including one whose
                    // status is not 1; in that case the callback is skipped and the user stays on
                    // this step.
                    ToastHelper.show( results.getMsg());
                    if (results.getData() != null && results.getData() == 1) {
                        if (onModifyMobileVerifyCompletedCallback != null) {
                            onModifyMobileVerifyCompletedCallback.run();
                        }
                    }
                } else if (results.getCode() == 1001) {
                    // 1001 gets TokenExceedAlertDialog instead of the message toast.
                    TokenExceedAlertDialog.show(getActivity());
                } else {
                    ToastHelper.show(results.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Logs the exception message and dismisses the loading dialog so the form can be
                // used again.
                ToastHelper.show("网络异常");
                LogUtil.e(ex.getMessage());
                loadingDialog.dismiss();
            }
        });
    }
}
