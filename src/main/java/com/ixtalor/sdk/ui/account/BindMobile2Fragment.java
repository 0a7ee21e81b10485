/*
 * Shows the account's bound mobile number in masked form and lets the user start changing it.
 * Tapping the update view continues only when AccountHelper reports a security code is set;
 * otherwise a toast asks for one and the change callback does not run.
 */
package com.ixtalor.sdk.ui.account;

import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.db.AccountHelper;

public class BindMobile2Fragment extends BaseFragment {

    private TextView tvBindMobile;
    private TextView tvUpdateBindPhone;
    /**
     * Supplied by the host; may stay null, in which case a permitted tap does nothing further.
     */
    private Runnable onModifyMobileCallback;

    public void setOnModifyMobileCallback(Runnable onModifyMobileCallback) {
        this.onModifyMobileCallback = onModifyMobileCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_bind_mobile_2";
    }

    @Override
    protected void initView(View view) {
        tvBindMobile = findViewById(view, "xt_tv_bind_mobile");
        tvUpdateBindPhone = findViewById(view, "xt_tv_update_bind_phone");
    }

    @Override
    protected void initData() {
        // The number is read once here, so the label is not refreshed if the stored mobile changes
        // while this view exists.
        String mobile = AccountHelper.getDefault().getMobile();
        tvBindMobile.setText(String.format("已绑定手机号:%s", TextHelper.hideMobileNumber(mobile)));
        tvUpdateBindPhone.setOnClickListener(v -> modifyMobile());

    }


    private void modifyMobile() {
        if (!AccountHelper.getDefault().hasSecurityCode()) {
            ToastHelper.show("请先设置安全密码");
            return;
        }
        if (this.onModifyMobileCallback != null) {
            onModifyMobileCallback.run();
        }
    }


}
