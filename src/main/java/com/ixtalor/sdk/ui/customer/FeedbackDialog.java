/*
 * Dialog where a logged-in user types feedback and posts it to the server. The submit button
 * strips spaces from the text and hands it to submitFeedback, which checks the token first and
 * then that the text is not empty, before sending both as request parameters. A reply with code 1
 * shows a success toast and closes the dialog; other codes show the server's message and keep the
 * dialog open so the user can retry.
 */
package com.ixtalor.sdk.ui.customer;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 意见反馈
 */
public class FeedbackDialog extends BaseDialogFragment {

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_feedback";
    }

    @Override
    protected void initView(View parent) {
        // Not cancelable, so tapping outside does not close it; the cancel button and the key
        // listener below are the ways out.
        setCancelable(false);

        EditText etFeedback = findViewById(parent, "xt_et_feedback");
        findViewById(parent, "xt_tv_feedback_cancel").setOnClickListener(v -> dismissAllowingStateLoss());
        findViewById(parent, "xt_tv_feedback_submit").setOnClickListener(v -> {
            // The pattern " +" removes every run of spaces, including those between words, so "a b
            // c" becomes "abc"; other whitespace such as newlines is kept.
            String feed = TextHelper.getEditText(etFeedback).replaceAll(" +", "");
            submitFeedback(feed);
        });

        // Back is handled here and returns true so the event is consumed; every other key returns
        // false and falls through to default handling.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss();
                return true;
            }
            return false;
        });
    }

    private void submitFeedback(String feed) {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        // Checked after space stripping, so text made only of spaces counts as empty and is not
        // sent.
        if (TextHelper.isEmpty(feed)) {
            ToastHelper.show("请输入想反馈的问题");
            return;
        }

        Map<String, String> param = new HashMap<>();
        param.put("token", token);
        param.put("message", feed); // 反馈信息

        ClientRequest.with().post(HostConstants.subOpinion, param,
                new Callback.PrepareCallback<String, ResultBody<?>>() {
                    @Override
                    public ResultBody<?> prepare(String response) throws Throwable {
                        return ResultBody.format(response);
                    }

                    @Override
                    public void onSuccess(ResultBody<?> result) {
                        if (result.getCode() == 1) {
                            ToastHelper.show("反馈成功");
                            dismissAllowingStateLoss();
                        } else {
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // The dialog stays open on failure, keeping the typed text for another
                        // attempt.
                        ToastHelper.show("反馈失败，请重试");
                        LogUtil.i(ex.getMessage());
                    }
                }
        );
    }
}
