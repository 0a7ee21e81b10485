/*
 * Shows an alert as a dialog-styled Activity whose title, text and two buttons come from a
 * Builder. show puts the builder in a static SparseArray under a fresh id and starts the Activity
 * with that id in the intent. initView takes the builder out and removes its entry. initData then
 * fills the views, or finishes when no builder was found, so it relies on initView having run
 * first. Only a button listener can close the alert.
 */
package com.ixtalor.sdk.ui.addiction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseActivity;
import com.ixtalor.core.callback.Callback;

/**
 * 实名认证与防沉迷提示框。它从应用上下文弹出，没有可用的FragmentManager，所以是一个对话框样式的Activity；
 * 按钮回调拿到该Activity，可以在其上继续弹窗或结束它。只有按钮能关闭它。
 */
public class AntiAddictionAlertDialog extends BaseActivity {

    private static final String EXTRA_BUILDER_ID = "builder_id";

    /**
     * 等待打开的提示框配置，按编号交给新建的Activity
     */
    private static final SparseArray<Builder> PENDING_BUILDERS = new SparseArray<>();
    /**
     * Starts at 0 and grows by one on each show, so every pending builder gets its own key.
     */
    private static int nextBuilderId;

    private Builder builder;

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_anti_addiction_alert";
    }

    @Override
    protected void initView() {
        // Together with the empty onBackPressed, this leaves the buttons as the only way to close.
        setFinishOnTouchOutside(false);
        // A missing extra gives -1; SparseArray.get returns null for a key with no entry, and
        // initData then finishes.
        int id = getIntent().getIntExtra(EXTRA_BUILDER_ID, -1);
        builder = PENDING_BUILDERS.get(id);
        // Removing the entry right after reading means an Activity recreated with the same id
        // finds nothing, and the static array stops holding the builder.
        PENDING_BUILDERS.remove(id);
    }

    @Override
    protected void initData() {
        // 配置已丢失（例如进程被回收后重建），没有内容可显示
        if (builder == null) {
            finish();
            return;
        }
        TextView titleView = findViewById("anti_addiction_title");
        TextView contentView = findViewById("anti_addiction_content");
        titleView.setText(builder.title);
        contentView.setText(builder.content);
        setButton(findViewById("anti_addiction_cancel"), builder.cancelButtonEnable,
                builder.cancelText, builder.cancelListener);
        setButton(findViewById("anti_addiction_confirm"), builder.confirmButtonEnable,
                builder.confirmText, builder.confirmListener);
    }

    private void setButton(TextView button, boolean enable, String text, Callback.Callable<Activity> listener) {
        // A button that is not enabled is GONE but still gets its text and listener.
        button.setVisibility(enable ? View.VISIBLE : View.GONE);
        button.setText(text);
        button.setOnClickListener(v -> {
            if (listener != null) {
                // The listener receives this Activity so it can finish it or start another dialog
                // from it; a null listener leaves the alert open.
                listener.call(this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // 返回键不关闭提示框，只能通过按钮操作
    }

    /**
     * Holds settings until show. An unset enable flag is false, so a button stays hidden unless
     * enabled, and with neither enabled no button is visible.
     */
    public static class Builder {
        private String title;
        private String content;
        private boolean cancelButtonEnable;
        private String cancelText;
        private Callback.Callable<Activity> cancelListener;
        private boolean confirmButtonEnable;
        private String confirmText;
        private Callback.Callable<Activity> confirmListener;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setCancelButtonEnable(boolean enable) {
            this.cancelButtonEnable = enable;
            return this;
        }

        public Builder setCancelButton(String text, Callback.Callable<Activity> listener) {
            this.cancelText = text;
            this.cancelListener = listener;
            return this;
        }

        public Builder setConfirmButtonEnable(boolean enable) {
            this.confirmButtonEnable = enable;
            return this;
        }

        public Builder setConfirmButton(String text, Callback.Callable<Activity> listener) {
            this.confirmText = text;
            this.confirmListener = listener;
            return this;
        }

        /**
         * 打开提示框，每次调用新开一个
         *
         * @param context 任意上下文，通常是应用上下文
         */
        public void show(Context context) {
            // Example: the first show uses id 0 and the next uses id 1, so alerts opened one after
            // another do not overwrite each other's pending entries.
            int id = nextBuilderId++;
            PENDING_BUILDERS.put(id, this);
            Intent intent = new Intent(context, AntiAddictionAlertDialog.class);
            intent.putExtra(EXTRA_BUILDER_ID, id);
            // Starting an Activity from a context that is not an Activity, such as the application
            // context, requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
