/*
 * Non-cancelable dialog that reports whether a payment succeeded. show packs the outcome into the
 * arguments, and initData reads it back to set the title, icon, button colour and selected state.
 * The button passes that same outcome to the optional callback and then closes the dialog. Its
 * width is set to 65% of the screen each time it starts.
 */
package com.ixtalor.sdk.ui.payment;

import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.ViewHelper;

public class PayCompletedAlertDialog extends BaseDialogFragment {

    private static final String EXTRA_COMPLETED_TYPE = "pay_completed_type";
    private Callback.Callable<Boolean> onCompletedCallback;
    private TextView titleView;
    private ImageView statusView;
    private TextView completedView;

    /**
     * 显示对话框
     *
     * @param manager 管理器
     * @param isSuccess {@code false} 充值失败
     * @return 对话框
     */
    public static PayCompletedAlertDialog show(FragmentManager manager, boolean isSuccess) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(EXTRA_COMPLETED_TYPE, isSuccess);
        // The dialog is tagged with the class's simple name when shown.
        return new PayCompletedAlertDialog().showDialog(manager, PayCompletedAlertDialog.class.getSimpleName(), arguments);
    }

    /**
     * 设置确认回调
     *
     * @param onCompletedCallback 回调
     */
    public void setOnCompletedCallback(Callback.Callable<Boolean> onCompletedCallback) {
        this.onCompletedCallback = onCompletedCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_pay_completed_alert";
    }

    @Override
    protected void initView(View view) {

        // Back presses and outside taps do not close it; the button closes it.
        setCancelable(false);
        titleView = findViewById(view, "pay_completed_title");
        statusView = findViewById(view, "pay_completed_status");
        completedView = findViewById(view, "pay_completed_button");
    }

    @Override
    protected void initData() {

        // Missing arguments fall back to an empty bundle, so the flag reads false and the failure
        // look is shown.
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        boolean isSuccess = arguments.getBoolean(EXTRA_COMPLETED_TYPE, false);
        titleView.setText(isSuccess ? "支付成功" : "支付失败");
        statusView.setImageResource(getDrawableId(isSuccess ? "xt_svg_success" : "xt_svg_failure"));
        completedView.setTextColor(Color.parseColor(isSuccess ? "#49BE51" : "#FF5100"));
        completedView.setSelected(isSuccess);
        // The callback gets the same flag the dialog shows, and the dialog closes whether or not a
        // callback is set.
        ViewHelper.setSingleClick(completedView, v -> {
            if (onCompletedCallback != null)
                onCompletedCallback.call(isSuccess);
            dismissAllowingStateLoss();
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // 65% of the screen width, truncated to an int: a 1080 px screen gives 702.
        int width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), 0.65F).intValue();
        setDialogWidth(width);
    }
}
