/*
 * Runs the last step of changing the bound mobile number: the user enters a new number, requests
 * an SMS code for it, then submits the number and the code. sendCode and submit both read the
 * login token from AccountHelper and stop with a toast when it is empty, and submit also sends the
 * token to the server. A successful code request starts the shared countdown, whose callbacks are
 * installed in initData and lock and relabel the send button until it finishes. A successful
 * submit stores the new number locally and runs the completion callback set by the host.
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
import java.util.Map;

import org.json.JSONObject;

/**
 * 换绑手机号
 */
public class BindMobile4Fragment extends BaseFragment {
    private TextView tvSendCode;
    private EditText etPhone;
    private EditText etCode;
    private LoadingDialogWrapper loadingDialog;
    /**
     * Shared by sendCode, which starts it, and by submit and onDestroyView, which cancel it; it is
     * built with a total of 60000 and a step of 1000, and its ticks drive the send button label.
     */
    private final CustomCountDownTimer countDownTimer = new CustomCountDownTimer(60000, 1000);
    /**
     * May stay null; submit checks it before running it.
     */
    private Runnable onCompletedCallback;

    public void setOnCompletedCallback(Runnable onCompletedCallback) {
        this.onCompletedCallback = onCompletedCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_bind_mobile_4";
    }

    @Override
    protected void initView(View rootView) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        etPhone = findViewById(rootView, "xt_et_phone");
        etCode = findViewById(rootView, "xt_et_code");
        tvSendCode = findViewById(rootView, "xt_tv_send");
        ViewHelper.setSingleClick(tvSendCode, this::sendCode);
        ViewHelper.setSingleClick(findViewById(rootView, "xt_tv_submit"), this::submit);
    }

    @Override
    protected void initData() {
        // The callback is installed in initData, so tvSendCode from initView is already bound when
        // the first tick arrives; each tick disables the button and shows the remaining value with
        // an s suffix, and onFinish re-enables it with the retry label and the normal background.
        countDownTimer.setCallback(new CustomCountDownTimer.Callback() {
            @Override
            public void onTick(long millisUntilFinished) {
                tvSendCode.setEnabled(false);
                tvSendCode.setBackgroundResource(getDrawableId("xt_btn_down_bg_e1"));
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
        // Cancelling here stops ticks from touching tvSendCode after the view hierarchy is gone.
        countDownTimer.cancel();
        super.onDestroyView();
    }

    /**
     * 发送手机验证码
     */
    private void sendCode(View v) {
        SoftKeyboardHelper.hideSoftInput(v);
        // The token only gates the request here; the code request body carries just mobile and
        // type.
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请登录");
            return;
        }
        // Runs of spaces are removed before validation, so an entry typed as "1 2 3" is checked
        // and sent as "123".
        String phone = TextHelper.getEditText(etPhone).replaceAll(" +", "");
        if (TextHelper.isEmpty(phone)) {
            ToastHelper.show("请输入手机号");
            return;
        }
        if (!TextHelper.isMobile(phone)) {
            ToastHelper.show("手机号格式不正确");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("mobile", phone);
        map.put("type", "changeMobile");
        // The raw response is parsed in prepare, and its ResultBody reaches onSuccess; the Pair
        // holds the data status first and the verify string second.
        ClientRequest.with().post(HostConstants.manySendCode, map, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, String>>>() {
            @Override
            public ResultBody<Pair<Integer, String>> prepare(String rawData) throws Throwable {
                LogUtil.e("更换手机号，获取验证码：" + rawData);
                JSONObject jsonObject = new JSONObject(rawData);
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");
                // When "data" is missing or not an object, the result carries no Pair, and onSuccess
                // shows the server message.
                if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
                    JSONObject jsonData = jsonObject.optJSONObject("data");
                    // A missing status field reads as 0 through optInt, which onSuccess treats as
                    // a failed send.
                    int status = jsonData != null ? jsonData.optInt("status") : 0;
                    String verify = jsonData != null ? jsonData.optString("verify") : "";
                    return ResultBody.create(Pair.create(status, verify), code, msg);
                } else {
                    return ResultBody.create(code, msg);
                }
            }

            @Override
            public void onSuccess(ResultBody<Pair<Integer, String>> result) {
                loadingDialog.dismiss();
                // The countdown starts only when both the code and the data status are 1; for
                // example, code 1 with data status 0, or code 1 with no data, shows the server
                // message and leaves the button enabled.
                if (result.getCode() == 1) { // 执行成功
                    if (result.getData() != null && result.getData().first == 1) {
                        ToastHelper.show("发送验证成功");
                        countDownTimer.start();
                    } else {
                        ToastHelper.show(result.getMsg());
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

    /**
     * 提交手机号码
     */
    private void submit(final View v) {
        // Stops the resend countdown as soon as a submit is attempted, even if validation then
        // fails. Cancel does not call onFinish, so it is called here to free the send button.
        countDownTimer.cancel();
        countDownTimer.onFinish();
        SoftKeyboardHelper.hideSoftInput(v);
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        final String phoneNum = TextHelper.getEditText(etPhone).replaceAll(" +", "");
        if (TextHelper.isEmpty(phoneNum)) {
            ToastHelper.show("请输入手机号码");
            return;
        }
        if (!TextHelper.isMobile(phoneNum)) {
            ToastHelper.show("请输入正确的手机号码");
            return;
        }
        // The verification code gets the same space stripping as the phone number but no format
        // check; only an empty value is rejected.
        String vCode = TextHelper.getEditText(etCode).replaceAll(" +", "");
        if (TextHelper.isEmpty(vCode)) {
            ToastHelper.show("请输入短信验证码");
            return;
        }
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("token", token);
        queryMap.put("mobile", phoneNum);
        queryMap.put("sms_code", vCode);
        // The loading dialog is dismissed in both onSuccess and onError, so it closes however the
        // request ends.
        loadingDialog.show();
        ClientRequest.with().post(HostConstants.changeMobile, queryMap, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String rawData) throws Throwable {
                LogUtil.e("更换手机号：" + rawData);
                return ResultBody.format(rawData);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                loadingDialog.dismiss();
                if (result.getCode() == 1) { // 执行成功
                    // Only a code of 1 updates the cached account, using the stripped phoneNum
                    // captured when the request was built.
                    AccountHelper.getDefault().modifyMobile(phoneNum);
                    ToastHelper.show("换绑成功");
                    if (onCompletedCallback != null) {
                        onCompletedCallback.run();
                    }
                } else if (result.getCode() == 1001) {
                    TokenExceedAlertDialog.show(getActivity());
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
