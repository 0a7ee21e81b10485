/*
 * The Builder collects title, message and the cancel flag into a Bundle and keeps the confirm
 * listener apart from it. show creates a new dialog, sets the listener on the field directly and
 * passes the Bundle as the fragment arguments. initView reads the same keys back. Confirm runs the
 * listener and then dismisses, while cancel only dismisses.
 */
package com.ixtalor.sdk.ui.common;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;

/**
 * 标题、内容、取消与确定按钮的提示框。确定先执行回调再关闭，取消按钮可以隐藏。
 */
public class MsgAlertDialog extends BaseDialogFragment {

    /**
     * The Builder writes these keys and initView reads them, so a rename must change both sides.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_CANCEL_ENABLE = "cancel_enable";

    /**
     * Not part of the arguments Bundle; when it is null, confirm only closes the dialog.
     */
    private View.OnClickListener onConfirmListener;

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_msg_alert";
    }

    @Override
    protected void initView(View view) {
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        TextView titleView = findViewById(view, "msg_alert_title");
        TextView messageView = findViewById(view, "msg_alert_message");
        titleView.setText(arguments.getString(EXTRA_TITLE));
        messageView.setText(arguments.getString(EXTRA_MESSAGE));

        View cancelView = findViewById(view, "msg_alert_cancel");
        // The default of true keeps the cancel button visible when setCancelButtonEnable was never
        // called.
        cancelView.setVisibility(arguments.getBoolean(EXTRA_CANCEL_ENABLE, true) ? View.VISIBLE : View.GONE);
        cancelView.setOnClickListener(v -> dismissAllowingStateLoss());
        // The listener runs before dismissAllowingStateLoss, so it is called while the dialog is
        // still attached.
        findViewById(view, "msg_alert_confirm").setOnClickListener(v -> {
            if (onConfirmListener != null) {
                onConfirmListener.onClick(v);
            }
            dismissAllowingStateLoss();
        });
    }

    /**
     * Each setter returns the Builder for chaining, and show ends the chain.
     */
    public static class Builder {
        private final Bundle arguments = new Bundle();
        private View.OnClickListener onConfirmListener;

        public Builder setTitle(String title) {
            arguments.putString(EXTRA_TITLE, title);
            return this;
        }

        public Builder setMessage(String message) {
            arguments.putString(EXTRA_MESSAGE, message);
            return this;
        }

        public Builder setOnConfirmListener(View.OnClickListener listener) {
            this.onConfirmListener = listener;
            return this;
        }

        public Builder setCancelButtonEnable(boolean enable) {
            arguments.putBoolean(EXTRA_CANCEL_ENABLE, enable);
            return this;
        }

        /**
         * Each call creates a new dialog under the tag "MsgAlertDialog", with the listener and
         * arguments held by the Builder at that moment.
         */
        public void show(FragmentManager manager) {
            MsgAlertDialog dialog = new MsgAlertDialog();
            dialog.onConfirmListener = onConfirmListener;
            dialog.showDialog(manager, MsgAlertDialog.class.getSimpleName(), arguments);
        }
    }
}
