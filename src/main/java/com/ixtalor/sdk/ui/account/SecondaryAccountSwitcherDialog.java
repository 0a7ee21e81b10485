/*
 * Confirmation dialog that shows the nickname of the secondary account chosen for switching. The
 * account comes from arguments placed by toBundle; if none is present, it toasts and closes at
 * once. Confirm hands the account to the callback and then dismisses, and cancel only dismisses.
 * The width is recomputed on start and on configuration change, while the height wraps its
 * content.
 */
package com.ixtalor.sdk.ui.account;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.model.SecondaryAccount;

/**
 * 小号切换提示
 */
public class SecondaryAccountSwitcherDialog extends BaseDialogFragment {

    private static final String EXTRA_SECONDARY_ACCOUNT = "secondary_account";

    private TextView secondaryAccountView;
    private Callback.Callable<SecondaryAccount> onSwitcherAccountCallback;

    /**
     * Set in initData only when the arguments carry an account, and handed to the callback on
     * confirm.
     */
    private SecondaryAccount account;

    public static Bundle toBundle(SecondaryAccount account) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_SECONDARY_ACCOUNT, account);
        return bundle;
    }

    public void setOnSwitcherAccountCallback(Callback.Callable<SecondaryAccount> onSwitcherAccountCallback) {
        this.onSwitcherAccountCallback = onSwitcherAccountCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_secondary_account_switcher";
    }

    @Override
    protected void initView(View view) {
        // Back press and outside touches do not close it, so only the two buttons can end the
        // dialog.
        setCancelable(false);
        secondaryAccountView = findViewById(view, "secondary_account_switcher");
        ViewHelper.setSingleClick(findViewById(view, "secondary_account_switcher_cancel"), v -> {
            dismiss();
        });
        ViewHelper.setSingleClick(findViewById(view, "secondary_account_switcher_confirm"), v -> {
            if (onSwitcherAccountCallback != null) {
                // The callback runs before the dismiss, so the host's switch logic starts while
                // the dialog is still attached.
                onSwitcherAccountCallback.call(account);
            }
            dismissAllowingStateLoss();
        });
    }

    @Override
    protected void initData() {
        Bundle bundle = (getArguments() != null ? getArguments() : Bundle.EMPTY);
        // A local copy is used for the check; the field is assigned only after the null case has
        // returned.
        SecondaryAccount account = bundle.getParcelable(EXTRA_SECONDARY_ACCOUNT);
        if (account == null) {
            ToastHelper.show("请选择要切换的小号");
            dismissAllowingStateLoss();
            return;
        }
        secondaryAccountView.setText(account.getNickname());
        this.account = account;
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshWindowSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshWindowSize();
    }

    private void refreshWindowSize() {
        // Skips resizing when the activity has no window.
        if (getActivity().getWindow() == null) return;
        int width;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait uses 75% of the screen width and landscape 50%: a 1080 px screen gives 810
            // and 540, with intValue dropping any fraction.
            width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), 0.75).intValue();
        } else {
            width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), 0.5).intValue();
        }
        setDialogWidthAndHeight(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
