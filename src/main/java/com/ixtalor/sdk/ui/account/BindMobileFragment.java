/*
 * Hosts the mobile binding flow as a chain of child fragments swapped into one container. An
 * account without a mobile starts at BindMobile1Fragment, and later steps follow as each callback
 * fires: BindMobile2Fragment, then BindMobile3Fragment, then BindMobile4Fragment. Both the toolbar
 * navigation and completion of the last step run the host's onBackCallback.
 */
package com.ixtalor.sdk.ui.account;

import android.view.View;
import android.widget.FrameLayout;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;

public class BindMobileFragment extends BaseFragment {
    /**
     * Each step replaces the previous fragment in this container by its view id, and no
     * transaction is added to the back stack.
     */
    private FrameLayout containerView;
    private Runnable onBackCallback;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_bind_mobile";
    }

    @Override
    protected void initView(View rootView) {
        MaterialToolBar toolBar = findViewById(rootView, "bind_mobile_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitleCentered(false);
        toolBar.setNavigationOnClickListener(v -> {
            if (onBackCallback != null) onBackCallback.run();
        });
        containerView = findViewById(rootView, "bind_mobile_container");
    }

    @Override
    protected void initData() {
        Account account = AccountHelper.getDefault().getAccount();
        // An account that already has a mobile skips the binding step and opens the result screen
        // directly; a null account is treated as having none.
        if (account != null && account.hasMobile()) {
            showBindMobileResult();
        } else {
            BindMobile1Fragment fragment = new BindMobile1Fragment();
            getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commit();
            fragment.setOnBindMobileCompletedCallback(result -> showBindMobileResult());
        }
    }

    private void showBindMobileResult() {
        final BindMobile2Fragment fragment = new BindMobile2Fragment();
        fragment.setOnModifyMobileCallback(this::showVerifyMobile);
        getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commit();
    }

    /**
     * 验证当前的手机号
     */
    private void showVerifyMobile() {
        final BindMobile3Fragment fragment = new BindMobile3Fragment();
        getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commit();
        fragment.setOnModifyMobileVerifyCompletedCallback(this::showModifyMobile);
    }

    private void showModifyMobile() {
        final BindMobile4Fragment fragment = new BindMobile4Fragment();
        getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commit();
        fragment.setOnCompletedCallback(() -> {
            if (onBackCallback != null) onBackCallback.run();
        });
    }
}
