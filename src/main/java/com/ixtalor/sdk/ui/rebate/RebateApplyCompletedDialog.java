/*
 * Shows a non-cancelable confirmation after a rebate application. Its only button runs the
 * optional callback and then dismisses the dialog.
 */
package com.ixtalor.sdk.ui.rebate;

import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.util.ViewHelper;

/**
 * 提交申请完成
 */
public class RebateApplyCompletedDialog extends BaseDialogFragment {

    /**
     * This is run before the dismiss when OK is tapped; it may be null.
     */
    private Runnable onCallback;

    public void setOnCallback(Runnable onCallback) {
        this.onCallback = onCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_rebate_apply_completed";
    }

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected void initView(View view) {
        // Back presses and outside taps can't close the dialog, so the OK button is the only way
        // out.
        setCancelable(false);
        TextView tvOk = findViewById(view, "rebate_apply_ok");
        ViewHelper.setSingleClick(tvOk, v -> {
            if (onCallback != null) {
                onCallback.run();
            }
            dismissAllowingStateLoss();
        });
    }
}
