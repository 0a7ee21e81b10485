/*
 * Collects a name and ID number, checks them locally, then posts them with the login token to the
 * real-name endpoint. A success response first stores the name, ID and returned pi on the account,
 * then starts a second request that checks eligibility. That request's outcome picks which method
 * of the registered OnRealNameAuthResultCallback is called. Once the first request has been sent,
 * every success, failure and error path ends by dismissing the dialog. Validation failures only
 * show a toast and leave the dialog open.
 */
package com.ixtalor.sdk.ui.realname;

import android.content.res.Configuration;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.KeyValue;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RealNameAuthEditDialog extends BaseDialogFragment {

    /**
     * These are TextViews despite the et prefix, so getText() is read and null-checked rather than
     * assumed.
     */
    private TextView etName, etCard;

    /**
     * This may stay unset; each use null-checks it, so outcomes are then silently dropped apart
     * from the dismiss.
     */
    private OnRealNameAuthResultCallback authResultCallback;

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_real_name_auth_edit";
    }

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected void initView(View view) {
        etName = findViewById(view, "xt_tv_name");
        etCard = findViewById(view, "xt_tv_card");
        findViewById(view, "xt_tv_confirm_submit").setOnClickListener(v -> submitAuthentication());
        findViewById(view, "xt_back").setOnClickListener(v -> dismissAllowingStateLoss());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The width is recomputed both on start and on every configuration change, so rotating
        // keeps the ratio right for the new orientation.
        refreshWindowSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshWindowSize();
    }

    /**
     * The width is a fraction of the screen width: 0.75 in portrait and 0.5 otherwise, so a
     * 1080-wide portrait screen gives 810. The height always wraps its content.
     */
    private void refreshWindowSize() {
        if (getActivity().getWindow() == null) return;
        double rate;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            rate = 0.75;
        } else {
            rate = 0.5;
        }
        int width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), rate).intValue();
        setDialogWidthAndHeight(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void submitAuthentication() {
        String name = "", idCard = "";
        if (etName.getText() != null) {
            // This removes every run of ASCII spaces anywhere in the text, not just at the ends,
            // so "张 三" becomes "张三". Tabs and other whitespace are kept.
            name = etName.getText().toString().replaceAll(" +", "");
        }
        if (etCard.getText() != null) {
            idCard = etCard.getText().toString().replaceAll(" +", "");
        }
        // The checks run in order: name, ID empty, ID format, then token. The first failure toasts
        // and returns before any request is made.
        if (TextHelper.isEmpty(name)) {
            ToastHelper.show("姓名不能为空！");
            return;
        }
        if (TextHelper.isEmpty(idCard)) {
            ToastHelper.show("身份证号不能为空！");
            return;
        }
        if (!TextHelper.isIdCard(idCard)) {
            ToastHelper.show("请输入正确的证件号码");
            return;
        }
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("idcard", idCard);
        params.put("realname", name);
        // These final copies let the anonymous callback capture the cleaned values, which are
        // later saved and forwarded.
        final String finalName = name;
        final String finalIdCard = idCard;
        ClientRequest.with().post(HostConstants.getUserPi, params, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, String>>>() {
            @Override
            public ResultBody<Pair<Integer, String>> prepare(String result) throws Throwable {
                LogUtil.e("提交实名认证信息结果：" + result);
                JSONObject object = new JSONObject(result);
                int code = object.optInt("code");
                String msg = object.optString("msg");
                // When data is absent or not an object, the body carries only code and msg.
                // Otherwise it carries a Pair of real_status and pi; optInt yields 0 when
                // real_status is missing.
                if (!object.has("data") || object.optJSONObject("data") == null) {
                    return ResultBody.create(code, msg);
                } else {
                    JSONObject dataObject = object.optJSONObject("data");
                    int state = dataObject.optInt("real_status");
                    String pi = dataObject.optString("pi");
                    return ResultBody.create(Pair.create(state, pi), code, msg);
                }
            }

            @Override
            public void onSuccess(ResultBody<Pair<Integer, String>> result) {
                // Only code 1 counts as success. The account is updated before the eligibility
                // check, so the stored identity persists even if that check fails.
                if (result.getCode() == 1) {
                    int state = result.getData().first;
                    String pi = result.getData().second;
                    // 已通过实名认证
                    AccountHelper.getDefault().modifyAccount(new KeyValue("real_name", finalName), new KeyValue("id_card", finalIdCard), new KeyValue("pi", pi));
                    checkRealNamePlayerMeetsCriteria(state, pi, finalName, finalIdCard);
                } else {
                    authenticationFailure();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                authenticationFailure();
            }
        });
    }

    private void checkRealNamePlayerMeetsCriteria(int state, String pi, String name, String idCard) {
        Map<String, String> params = new HashMap<>();
        // The second request sends only the token. state and pi from the first response are
        // carried through to onAuthSuccess unchanged.
        params.put("token", AccountHelper.getDefault().getToken());
        ClientRequest.with().post(HostConstants.getUserIndulgeNew, params, new Callback.PrepareCallback<String, ResultBody<Integer>>() {
            @Override
            public ResultBody<Integer> prepare(String result) throws Throwable {
                JSONObject object = new JSONObject(result);
                int code = object.optInt("code");
                String msg = object.optString("msg");
                if (!object.has("data") || object.optJSONObject("data") == null) {
                    return ResultBody.create(code, msg);
                } else {
                    JSONObject dataObject = object.optJSONObject("data");
                    // The inner data.code becomes the body's data value, while the outer code
                    // stays as the result code. The two are checked separately below.
                    int status = dataObject.optInt("code");
                    return ResultBody.create(status, code, msg);
                }
            }

            @Override
            public void onSuccess(ResultBody<Integer> result) {
                // Success requires outer code 1 and inner code 0. Otherwise the listener is asked
                // to show the anti-addiction alert instead of onAuthFailure.
                if (result.getCode() == 1 && result.getData() == 0) {
                    // 实名成功且符合游戏年龄条件
                    if (authResultCallback != null) {
                        authResultCallback.onAuthSuccess(state, pi, name, idCard);
                    }
                } else {
                    if (authResultCallback != null) {
                        authResultCallback.showAntiAddictionAlertDialog();
                    }
                }
                dismissAllowingStateLoss();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                authenticationFailure();
            }
        });
    }

    /**
     * This is the shared failure path for errors from both requests and for a non-1 code from the
     * first. It notifies the listener, then dismisses.
     */
    private void authenticationFailure() {
        if (authResultCallback != null) {
            authResultCallback.onAuthFailure();
        }
        dismissAllowingStateLoss();
    }

    public void setOnRealNameAuthResultCallback(OnRealNameAuthResultCallback callback) {
        this.authResultCallback = callback;
    }

    /**
     * The three outcomes of the flow: the eligibility check was not passed, a request failed, or
     * the check was passed.
     */
    public interface OnRealNameAuthResultCallback {
        void showAntiAddictionAlertDialog();
        void onAuthFailure();
        void onAuthSuccess(int state, String pi, String name, String idCard);
    }
}
