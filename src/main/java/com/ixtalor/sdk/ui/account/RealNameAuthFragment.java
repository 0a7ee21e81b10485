/*
 * Shows whether the signed-in account has passed real-name verification and lets the user submit a
 * name and ID number for it. initView binds the views and the back and submit handlers, then
 * initData picks the switcher page from the stored account. Submitting validates the input locally
 * and posts it with the login token. The reply is parsed into a name/ID pair; on success the
 * stored account is updated, the verified page is shown and the registered authentication
 * callbacks are notified. A non-success code or an error returns to the form and reports failure
 * through the same callbacks.
 */
package com.ixtalor.sdk.ui.account;

import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.AuthResult;
import com.ixtalor.sdk.ResultCode;
import com.ixtalor.sdk.XTApiCallbacks;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.data.model.SecondaryAccountLoginResult;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;

import org.json.JSONObject;

public class RealNameAuthFragment extends BaseFragment {

    /**
     * Read only when the toolbar navigation is clicked, so it may be set before or after initView;
     * if it is unset the click does nothing.
     */
    private Runnable onBackCallback;
    private LoadingDialogWrapper loadingDialog;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    /**
     * Child 0 is the input form and child 1 the verified summary; refreshRealNameAuthResult and
     * realNameAuthFailure switch between them by index.
     */
    private ViewSwitcher viewSwitcher;
    private EditText editRealName, editIdCard;
    private TextView realNameText, idCardText;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_realname_auth";
    }

    @Override
    protected void initView(View view) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        MaterialToolBar toolBar = findViewById(view, "realname_auth_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitleCentered(false);
        toolBar.setNavigationOnClickListener(v -> {
            if (onBackCallback != null) onBackCallback.run();
        });
        viewSwitcher = findViewById(view, "realname_auth_switcher");
        editRealName = findViewById(view, "realname_auth_edit_name");
        editIdCard = findViewById(view, "realname_auth_edit_idcard");
        realNameText = findViewById(view, "realname_auth_name");
        idCardText = findViewById(view, "realname_auth_card");
        ViewHelper.setSingleClick(findViewById(view, "realname_auth_submit"), v -> submitRealNameAuth());
    }

    @Override
    protected void initData() {
        // Depends on initView having already bound viewSwitcher and the two text views, which
        // refreshRealNameAuthResult writes to.
        refreshRealNameAuthResult(AccountHelper.getDefault().getAccount());
    }

    /**
     * Name and ID pass through TextHelper's hide helpers before display, so the summary page shows
     * their masked forms.
     */
    private void refreshRealNameAuthResult(Account account) {
        if (!account.isRealNameAuth()) {
            viewSwitcher.setDisplayedChild(0);
        } else {
            viewSwitcher.setDisplayedChild(1);
            idCardText.setText(TextHelper.hideIdCardNumber(account.getIdCard()));
            realNameText.setText(TextHelper.hideRealName(account.getRealName()));
        }
    }

    /**
     * Checks run in order: token, empty name, Chinese name, empty ID, ID format. Each failure
     * shows a toast and returns before the loading dialog or any request.
     */
    private void submitRealNameAuth() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }

        // Removes every run of spaces, not just leading and trailing ones, so " a b " becomes "ab"
        // before validation and submission.
        String realName = TextHelper.getEditText(editRealName).replaceAll(" +", "");
        if (TextHelper.isEmpty(realName)) {
            ToastHelper.show("请输入真实姓名");
            return;
        }
        if (!TextHelper.isChinese(realName)) {
            ToastHelper.show("请输入正确真实姓名");
            return;
        }

        String idCard = TextHelper.getEditText(editIdCard).replaceAll(" +", "");
        if (TextHelper.isEmpty(idCard)) {
            ToastHelper.show("请输入证件号码");
            return;
        }
        if (!TextHelper.isIdCard(idCard)) {
            ToastHelper.show("请输入正确的证件号码");
            return;
        }

        // Shown only once validation has passed, so the early returns never leave it open; both
        // onSuccess and onError dismiss it.
        loadingDialog.show();

        HashMap<String, String> map = new HashMap<>();
        map.put("realname", realName);
        map.put("idcard", idCard);
        map.put("token", token);
        ClientRequest.with().post(HostConstants.userVerified, map, new Callback.PrepareCallback<String, ResultBody<Pair<String, String>>>() {
            @Override
            public ResultBody<Pair<String, String>> prepare(String raw) throws Throwable {
                // optInt gives 0 when "code" is missing, which lands in the failure branch. Only
                // when "data" is a JSON object is a name/ID pair built, with "" for any missing
                // key. Otherwise the body carries just code and msg.
                JSONObject jsonObject = new JSONObject(raw);
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");
                if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    String realName = dataObject != null ? dataObject.optString("realname") : "";
                    String idCard = dataObject != null ? dataObject.optString("idcard") : "";
                    return ResultBody.create(Pair.create(realName, idCard), code, msg);
                }
                return ResultBody.create(code, msg);
            }

            @Override
            public void onSuccess(ResultBody<Pair<String, String>> result) {
                loadingDialog.dismiss();
                // Code 1 is the only value treated as success; anything else shows the server
                // message and runs the failure path.
                if (result.getCode() == 1) {
                    ToastHelper.show("认证成功");

                    String realName = result.getData().first;
                    String idCard = result.getData().second;

                    // 更新账户表
                    AccountHelper.getDefault().modifyRealName(realName, idCard);
                    // The in-memory account gets the server-returned values, not the typed ones,
                    // so the summary shows what the server confirmed.
                    Account account = AccountHelper.getDefault().getAccount();
                    account.setRealName(realName);
                    account.setIdCard(idCard);
                    refreshRealNameAuthResult(account);

                    // 通知认证成功回调
                    SecondaryAccountLoginResult secondaryAccount = AccountHelper.getDefault().getSecondaryAccount();
                    // uid and token come from the secondary account, the nickname from the primary
                    // account, and the name and ID from the server reply.
                    AuthResult authResult = new AuthResult();
                    authResult.setUid(secondaryAccount.getUid());
                    authResult.setNickname(AccountHelper.getDefault().getNickname());
                    authResult.setToken(secondaryAccount.getUserPlayToken());
                    authResult.setIdCard(idCard);
                    authResult.setRealName(realName);
                    authResult.setCode(ResultCode.REAL_NAME_AUTH_SUCCESS);
                    XTApiCallbacks.OnAuthenticationCallbacks callbacks = XTApiManager.with(getActivity()).auth().getOnAuthenticationCallbacks();
                    if (callbacks != null) callbacks.onCallback(authResult);

                } else {
                    ToastHelper.show(result.getMsg());
                    realNameAuthFailure();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // Any error is handled like a rejected submission: dismiss, toast, log, then
                // report failure.
                loadingDialog.dismiss();
                ToastHelper.show("网络异常");
                LogUtil.e(throwable.getMessage());
                realNameAuthFailure();
            }
        });
    }

    /**
     * Shared by the non-success and error paths; the failure AuthResult has only its code set,
     * with no uid, token or identity fields.
     */
    private void realNameAuthFailure() {
        // 回到未认证界面
        viewSwitcher.setDisplayedChild(0);
        // 通知认证失败回调
        AuthResult result = new AuthResult();
        result.setCode(ResultCode.REAL_NAME_AUTH_AUTH_FAILURE);
        XTApiCallbacks.OnAuthenticationCallbacks callbacks = XTApiManager.with(getActivity()).auth().getOnAuthenticationCallbacks();
        if (callbacks != null) callbacks.onCallback(result);
    }
}
