/*
 * Shows a dialog where the user edits the nickname and submits it to the server. A live counter
 * tracks the length of the text without spaces. Submit validates the token and the stripped name,
 * then posts them. On a code of 1 it stores the nickname returned by the server in the cached
 * account, hands it to the completion callback and closes the dialog.
 */
package com.ixtalor.sdk.ui.account;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.KeyValue;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改昵称弹窗
 */
public class ModifyNickNameDialog extends BaseDialogFragment {
    private EditText etNickname;
    private Callback.Callable<String> onCompletedCallback;

    public void setOnCompletedCallback(Callback.Callable<String> onCompletedCallback) {
        this.onCompletedCallback = onCompletedCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_modify_nickname";
    }

    @Override
    protected void initView(View rootView) {
        // Non-cancelable blocks closing by outside touch and by back; the key listener below
        // brings back the back key as a plain dismiss.
        setCancelable(false);
        etNickname = findViewById(rootView, "xt_et_nickname");
        TextView tvCounter = findViewById(rootView, "xt_tv_count");
        ViewHelper.setOnAfterTextChangedListener(etNickname, content -> {
            String realContent = content.replaceAll(" +", "");
            // Counts characters after removing spaces, so "a b c" shows 3/8; the count is only
            // displayed and does not limit input here.
            tvCounter.setText(String.format("%s/8", realContent.length()));
        });
        findViewById(rootView, "xt_tv_cancel").setOnClickListener(v -> dismiss());
        findViewById(rootView, "xt_tv_submit").setOnClickListener(v -> modifyNickname());

        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            // Returning true consumes the back key so the dialog handles it itself; other keys
            // fall through by returning false.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss();
                return true;
            }
            return false;
        });
    }

    private void modifyNickname() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        String nickName = TextHelper.getEditText(etNickname).replaceAll(" +", "");
        if (TextHelper.isEmpty(nickName)) {
            ToastHelper.show("请输入昵称");
            return;
        }
        Map<String, String> queries = new HashMap<>();
        queries.put("token", token);
        queries.put("nickname", nickName);
        ClientRequest.with().post(HostConstants.changeNickName, queries, new Callback.PrepareCallback<String, ResultBody<Account>>() {
            @Override
            public ResultBody<Account> prepare(String rawData) throws Throwable {
                return Account.format(rawData);
            }

            @Override
            public void onSuccess(ResultBody<Account> result) {
                if (result.getCode() == 1) { // 修改成功
                    ToastHelper.show("昵称修改成功");
                    // The saved and reported nickname comes from the response data, not from the
                    // local input.
                    String nickname = result.getData().getNickname();
                    AccountHelper.getDefault().modifyAccount(new KeyValue("nickname", nickname));
                    if (onCompletedCallback != null) {
                        onCompletedCallback.call(nickname);
                    }
                    // dismissAllowingStateLoss lets the dialog close even if the response arrives
                    // after the host's state was saved.
                    dismissAllowingStateLoss();
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On failure the dialog stays open with the input intact, so the user can retry.
                ToastHelper.show("昵称修改失败");
            }
        });
    }
}
