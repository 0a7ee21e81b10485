/*
 * Runs the phone-verification step of password recovery: the user enters a mobile number, requests
 * an SMS code, types it and submits it for a token. Typing a number updates a hint that shows it
 * masked or reports a bad format. A successful send starts a 60-second countdown on the send
 * button; a successful check passes account, code and token to OnForgetPasswordCallback and closes
 * the dialog. The timer is built once in initData, started by each successful send and cancelled
 * when the views are destroyed.
 */
package com.ixtalor.sdk.ui.auth;

import android.content.res.Configuration;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.CustomCountDownTimer;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class ForgetPasswordDialog extends BaseDialogFragment {

    private EditText etAccount;
    private TextView tvGetCode;

    private EditText etCode;

    private TextView tvTelephone;

    private TextView tvNext;
    private TextView tvBack;

    /**
     * May be null, in which case a verified code just closes the dialog.
     */
    private OnForgetPasswordCallback callback;

    /**
     * Shared by the send callback and onDestroyView; it stays null until initData runs, which is
     * why each use checks it.
     */
    private final AtomicReference<CustomCountDownTimer> countDownTimer = new AtomicReference<>();

    /**
     * Shown while a send request is in flight and dismissed on success or error; the check request
     * does not use it.
     */
    private LoadingDialogWrapper loadingDialog;

    public void setCallback(OnForgetPasswordCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_verification_code";
    }

    @Override
    protected void initView(View view) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        etAccount = findViewById(view, "xt_et_account");
        etCode = findViewById(view, "xt_et_code");
        tvGetCode = findViewById(view, "xt_tv_send");
        tvTelephone = findViewById(view, "xt_tv_phone");
        tvNext = findViewById(view, "xt_tv_next");
        tvBack = findViewById(view, "xt_tv_back");
        ViewHelper.setOnAfterTextChangedListener(etAccount, result -> {
            // Spaces are dropped before validating, and an empty field clears the hint.
            String phone = result.replaceAll(" +", "");
            if (TextHelper.isEmpty(phone)) {
                tvTelephone.setText("");
                return;
            }
            if (TextHelper.isMobile(phone)) {
                // For an 11-digit number like 13812345678 the masked part is 138****5678: the
                // first three digits, four asterisks, then everything from index 7.
                SpannableString spannableString = new SpannableString(getString("xt_send_verification_code")
                        + phone.substring(0, 3) + "****" + phone.substring(7) + getString("xt_check_verification_code"));
                // The highlight covers fixed offsets 12 to 23 of the composed text, so it does not
                // follow changes in the prefix string's length, and setSpan throws if the text is
                // shorter than 23 characters.
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0066ff")), 12, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvTelephone.setText(spannableString);
            } else {
                tvTelephone.setText("手机号格式不正确");
            }
        });
        tvGetCode.setOnClickListener(v -> getSmsCode());
        tvNext.setOnClickListener(v -> checkSmsCode());
        tvBack.setOnClickListener(v -> dismissAllowingStateLoss());
    }

    @Override
    protected void initData() {
        setCancelable(false);
        // The timer is created here but starts only after the server confirms a send, not when the
        // dialog opens.
        countDownTimer.set(new CustomCountDownTimer(60 * 1000, 1000));
        countDownTimer.get().setCallback(new CustomCountDownTimer.Callback() {
            @Override
            public void onTick(long millisUntilFinished) {
                // The send button stays unclickable while ticks arrive and becomes clickable
                // again, labelled for a retry, when the countdown finishes.
                tvGetCode.setClickable(false);
                tvGetCode.setText(String.format("%ss", millisUntilFinished));
            }

            @Override
            public void onFinish() {
                tvGetCode.setClickable(true);
                tvGetCode.setText("重新获取");
            }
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

    /**
     * Width is 75% of the screen in portrait and 50% in landscape, so a 2400-pixel-wide landscape
     * screen gives 1200; height wraps the content.
     */
    private void setWindowSize() {
        if (getActivity().getWindow() == null) {
            return;
        }
        double multiplier;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            multiplier = 0.75D;
        } else {
            multiplier = 0.50D;
        }
        int width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), multiplier).intValue();
        setDialogWidthAndHeight(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDestroyView() {
        // The timer runs on while the dialog is paused and is cancelled with its views.
        if (countDownTimer.get() != null) {
            countDownTimer.get().cancel();
        }
        super.onDestroyView();
    }

    private void getSmsCode() {
        // Both local checks show a toast and return before the loading dialog appears, so a
        // rejected number sends no request.
        String account = TextHelper.getEditText(etAccount).replaceAll(" +", "");
        if (TextHelper.isEmpty(account)) {
            ToastHelper.show("请输入手机号码!");
            return;
        }
        if (!TextHelper.isMobile(account)) {
            ToastHelper.show("输入的手机号格式不正确!");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("mobile", account);
        map.put("type", "forgetcode");
        loadingDialog.show();
        // The prepare step turns the raw body into a ResultBody, adding the pair of inner status
        // and message only when a data object is present.
        ClientRequest.with().post(HostConstants.manySendCode, map, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, String>>>() {
            @Override
            public ResultBody<Pair<Integer, String>> prepare(String result) throws Throwable {
                JSONObject json = new JSONObject(result);
                int code = json.optInt("code");
                String msg = json.optString("msg");
                // has together with optJSONObject rules out a missing key, a JSON null and a
                // non-object value.
                if (json.has("data")
                        && json.optJSONObject("data") != null) {
                    JSONObject dataBody = json.optJSONObject("data");
                    int status = dataBody.optInt("status");
                    String message = dataBody.optString("msg");
                    return ResultBody.create(Pair.create(status, message), code, msg);
                }
                return ResultBody.create(code, msg);
            }

            @Override
            public void onSuccess(ResultBody<Pair<Integer, String>> result) {
                loadingDialog.dismiss();
                // A send counts as successful only when the outer code is 1 and the inner status
                // is also 1; a missing data pair fails the null check, and any failure shows the
                // result message without starting the countdown.
                if (result.getCode() == 1 && result.getData() != null && result.getData().first == 1) {
                    if (countDownTimer.get() != null) {
                        countDownTimer.get().start();
                    }
                    ToastHelper.show("发送验证成功");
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

    private void checkSmsCode() {
        // The number checks from getSmsCode are repeated because the field can change after a code
        // was sent; the account submitted is whatever the field holds now.
        String account = TextHelper.getEditText(etAccount).replaceAll(" +", "");
        if (TextHelper.isEmpty(account)) {
            ToastHelper.show("请输入手机号码");
            return;
        }
        if (!TextHelper.isMobile(account)) {
            ToastHelper.show("手机号码格式不正确");
            return;
        }
        String smsCode = TextHelper.getEditText(etCode).replaceAll(" +", "");
        // The code is only checked for being non-empty; its format is left to the server.
        if (smsCode.isEmpty()) {
            ToastHelper.show("请输入验证码");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("mobile", account);
        map.put("sms_code", smsCode);
        ClientRequest.with().post(HostConstants.forgetCode, map, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String result) throws Throwable {
                JSONObject json = new JSONObject(result);
                int code = json.optInt("code");
                String msg = json.optString("msg");
                if (json.has("data") && json.optJSONObject("data") != null) {
                    JSONObject dataBody = json.optJSONObject("data");
                    // optString gives an empty string when the data object has no token key.
                    String token = dataBody.optString("token");
                    return ResultBody.create(token, code, msg);
                }
                return ResultBody.create(code, msg);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                // On code 1 the account and code captured when Next was tapped go to the callback
                // with the token, then the dialog closes; any other code keeps it open and shows
                // the server's message.
                if (result.getCode() == 1) {
                    if (callback != null) {
                        callback.onCallback(account, smsCode, result.getData());
                    }
                    dismissAllowingStateLoss();
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastHelper.show("网络异常");
            }
        });
    }

    /**
     * Receives the verified number, the SMS code and the token from the server's data object.
     */
    public interface OnForgetPasswordCallback {
        void onCallback(String account, String smsCode, String token);
    }
}
