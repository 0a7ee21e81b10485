/*
 * Hosts the security password flow in a single container. It shows step one and replaces it with
 * step two once the SMS code is verified. Whether a password already exists is read once in
 * initData, used for the title, and passed on to step two. The toolbar's back button and the final
 * success are reported through the two callbacks set by the owner.
 */
package com.ixtalor.sdk.ui.account;

import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.db.AccountHelper;

/**
 * 设置安全密码
 */
public class SettingSecurityCodeFragment extends BaseFragment {

    private MaterialToolBar toolBar;

    private FrameLayout containerView;

    /**
     * Both callbacks are optional; each is checked for null before it runs.
     */
    private Runnable onBackCallback;
    private Runnable onSecurityCodeChangedCallback;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    public void setOnSecurityCodeChangedCallback(Runnable onSecurityCodeChangedCallback) {
        this.onSecurityCodeChangedCallback = onSecurityCodeChangedCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_setting_security_code";
    }

    @Override
    protected void initView(View contentView) {
        toolBar = findViewById(contentView, "setting_security_code_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitleCentered(false);

        toolBar.setNavigationOnClickListener(v -> {
            if (onBackCallback != null) onBackCallback.run();
        });

        containerView = findViewById(contentView, "setting_security_code_container");
    }

    @Override
    protected void initData() {
        boolean hasSecurityCode = AccountHelper.getDefault().hasSecurityCode();
        toolBar.setTitle(hasSecurityCode ? "修改安全密码" : "设置安全密码");

        final SettingSecurityCode1Fragment fragment = new SettingSecurityCode1Fragment();
        // commit only schedules the change, so the callback set on the next line is in place
        // before the user can press anything in step one.
        getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commit();

        fragment.setOnCompletedCallback(result -> setSecurityCodeFragment(hasSecurityCode, result));
    }

    /**
     * Replaces step one with step two. result.first is the typed SMS code and result.second is the
     * server's verification token, matching the order toBundle expects.
     */
    private void setSecurityCodeFragment(boolean hasSecurityCode, Pair<String, String> result) {
        SettingSecurityCode2Fragment fragment = new SettingSecurityCode2Fragment();
        fragment.setArguments(SettingSecurityCode2Fragment.toBundle(hasSecurityCode, result.first, result.second));
        getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commit();

        fragment.setOnCompletedCallback(() -> {
            if (onSecurityCodeChangedCallback != null) {
                onSecurityCodeChangedCallback.run();
            }
        });
    }
}
