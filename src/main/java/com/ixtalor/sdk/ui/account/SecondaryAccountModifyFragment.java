/*
 * Form for adding or renaming a secondary account, with the mode picked from the arguments. A
 * SecondaryAccount placed by toBundle gives modify mode: the title changes, the nickname is
 * prefilled and its id is posted to the rename endpoint. Without one, the nickname is posted to
 * the register endpoint instead. Input filters drop a typed space and cap the text at 12
 * characters, and a counter shows the current length. On confirm the trimmed nickname must be 3 to
 * 12 characters; after a code-1 reply the matching host callback runs, while cancel and back both
 * run onBackCallback.
 */
package com.ixtalor.sdk.ui.account;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.DeviceHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.SecondaryAccount;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 小号修改
 */
public class SecondaryAccountModifyFragment extends BaseFragment {

    /**
     * Shared by toBundle and initData, so both must use the same key.
     */
    private static final String EXTRA_SECONDARY_ACCOUNT = "secondary_account";

    /**
     * Host-supplied hooks; any left null simply makes that event do nothing here.
     */
    private Runnable onBackCallback;
    private Runnable onAddAccountCallback;
    private Runnable onModifyAccountCallback;

    private LoadingDialogWrapper loadingDialog;

    /**
     * Looked up in initView and later read by initData and the submit methods.
     */
    private MaterialToolBar toolBar;
    private EditText editText;
    private TextView tvLength;
    private TextView confirmView;

    /**
     * Passing null stores no account, which initData reads as add mode.
     */
    public static Bundle toBundle(SecondaryAccount account) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_SECONDARY_ACCOUNT, account);
        return bundle;
    }

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    public void setOnAddAccountCallback(Runnable onAddAccountCallback) {
        this.onAddAccountCallback = onAddAccountCallback;
    }

    public void setOnModifyAccountCallback(Runnable onModifyAccountCallback) {
        this.onModifyAccountCallback = onModifyAccountCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_secondary_account_modify";
    }

    @Override
    protected void initView(View view) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());

        toolBar = findViewById(view, "secondary_account_modify_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitleCentered(false);
        toolBar.setNavigationOnClickListener(v -> {
            if (onBackCallback != null) {
                onBackCallback.run();
            }
        });

        editText = findViewById(view, "xt_et_small");
        tvLength = findViewById(view, "xt_tv_length");
        confirmView = findViewById(view, "xt_tv_determine");

        setEditTextInhibitInputSpace(editText);
        // Counter shows the current length against the cap, for example "5/12" after five
        // characters.
        ViewHelper.setOnAfterTextChangedListener(editText, result ->
                tvLength.setText(String.format("%s/12", result.length())));

        // Cancel behaves like the toolbar back button and leaves the closing to the host.
        findViewById(view, "xt_tv_cancel").setOnClickListener(v -> {
            if (onBackCallback != null) {
                onBackCallback.run();
            }
        });
    }

    // 设置EditText不能输入空格
    private void setEditTextInhibitInputSpace(EditText editText) {
        // Returning "" drops the inserted text and null keeps it; the check matches only when the
        // inserted text is exactly one space.
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            if (source.equals(" ")) {
                return "";
            }
            return null;
        };
        // The LengthFilter cap of 12 matches the counter's denominator and the upper bound checked
        // on submit.
        editText.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(12)});
    }

    @Override
    protected void initData() {
        // With no arguments, Bundle.EMPTY makes getParcelable return null, so the form opens in
        // add mode.
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        SecondaryAccount account = bundle.getParcelable(EXTRA_SECONDARY_ACCOUNT);
        toolBar.setTitle(account == null ? "添加小号" : "修改小号");
        if (account != null) {
            editText.setText(account.getNickname());
        }
        // The lambda captures the account read here, so the mode stays fixed for this fragment
        // instance.
        ViewHelper.setSingleClick(confirmView, v -> {
            if (account == null) {
                addSecondaryAccount();
            } else {
                modifySecondaryAccount(account.getId());
            }
        });
    }

    private void addSecondaryAccount() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        // Trimming runs before the length check, so "  ab " becomes "ab" with length 2 and is
        // rejected.
        String nickName = editText.getText().toString().trim();
        if (TextHelper.isEmpty(nickName) || nickName.length() < 3 || nickName.length() > 12) {
            ToastHelper.show("小号昵称格式不符");
            return;
        }
        loadingDialog.show();
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("nickname", nickName);
        // The device MAC address is sent along with the nickname on both add and modify.
        map.put("mac", DeviceHelper.getMacAddress());
        ClientRequest.with().post(HostConstants.userPlayRegister, map, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String rawResult) throws Throwable {
                return ResultBody.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                loadingDialog.dismiss();
                // Only code 1 counts as success; the callback lets the host reload its list and
                // close this form.
                if (result.getCode() == 1) {
                    ToastHelper.show("添加成功");
                    if (onAddAccountCallback != null) {
                        onAddAccountCallback.run();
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
     * Same validation as add, but also posts the account id so the server renames that account
     * instead of creating one.
     */
    private void modifySecondaryAccount(int id) {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        String nickName = editText.getText().toString().trim();
        if (TextHelper.isEmpty(nickName) || nickName.length() < 3 || nickName.length() > 12) {
            ToastHelper.show("小号昵称格式不符");
            return;
        }
        loadingDialog.show();
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("nickname", nickName);
        map.put("id", String.valueOf(id));
        map.put("mac", DeviceHelper.getMacAddress());
        ClientRequest.with().post(HostConstants.userPlayCrt, map, new Callback.PrepareCallback<String, ResultBody<?>>() {
            @Override
            public ResultBody<?> prepare(String rawResult) throws Throwable {
                return ResultBody.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<?> result) {
                loadingDialog.dismiss();
                if (result.getCode() == 1) {
                    ToastHelper.show("修改成功");
                    if (onModifyAccountCallback != null) {
                        onModifyAccountCallback.run();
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
