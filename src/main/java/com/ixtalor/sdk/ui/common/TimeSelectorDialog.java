/*
 * getDefault puts the title into the arguments, shows a new dialog and returns it, so the caller
 * can set the completion callback afterwards. That works because the callback is read only when
 * confirm is clicked. The dialog uses a bottom-sheet style and is anchored to the bottom in
 * initData. Confirm turns the picker's date into a string at midnight, passes it to the callback
 * and then closes.
 */
package com.ixtalor.sdk.ui.common;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;

import java.util.Locale;

/**
 * 底部日期选择框，确定后以 "yyyy-MM-dd HH:mm:ss" 格式（当天零点）返回所选日期
 */
public class TimeSelectorDialog extends BaseDialogFragment {

    private static final String EXTRA_TITLE = "title";

    /**
     * 创建并显示日期选择框
     *
     * @param manager 管理器
     * @param title   标题
     * @return 对话框
     */
    public static TimeSelectorDialog getDefault(FragmentManager manager, String title) {
        // The title goes through the arguments Bundle so that initView can read it with the
        // EXTRA_TITLE key.
        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_TITLE, title);
        TimeSelectorDialog dialog = new TimeSelectorDialog();
        dialog.showDialog(manager, TimeSelectorDialog.class.getSimpleName(), arguments);
        return dialog;
    }

    /**
     * When this is null, confirm just closes the dialog and no value is delivered.
     */
    private Callback.Callable<String> onCompletedCallbacks;

    public void setOnCompletedCallbacks(Callback.Callable<String> onCompletedCallbacks) {
        this.onCompletedCallbacks = onCompletedCallbacks;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_time_selector";
    }

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.BottomSheetDialog";
    }

    @Override
    protected void initView(View view) {
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        TextView titleView = findViewById(view, "time_selector_title");
        titleView.setText(arguments.getString(EXTRA_TITLE));

        DatePicker datePicker = findViewById(view, "time_selector_picker");
        findViewById(view, "time_selector_cancel").setOnClickListener(v -> dismissAllowingStateLoss());
        findViewById(view, "time_selector_confirm").setOnClickListener(v -> {
            if (onCompletedCallbacks != null) {
                // DatePicker months start at 0, hence the +1, so index 0 becomes 01. %04d and %02d
                // pad with zeros, for example day 7 becomes 07. Locale.US keeps the digits ASCII
                // on any device locale, and the time part is always 00:00:00.
                onCompletedCallbacks.call(String.format(Locale.US, "%04d-%02d-%02d 00:00:00",
                        datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
            }
            dismissAllowingStateLoss();
        });
    }

    @Override
    protected void initData() {
        // Places the dialog at the bottom, which matches the bottom-sheet style from dialogStyle.
        setGravity(Gravity.BOTTOM);
    }
}
