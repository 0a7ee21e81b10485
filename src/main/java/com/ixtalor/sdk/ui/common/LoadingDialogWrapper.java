/*
 * Wraps a single Dialog that is bound to one Activity and built once, with the loading layout and
 * a transparent style. show moves itself onto the UI thread and does nothing while the dialog is
 * already showing or the activity is ending. dismiss does nothing unless the dialog is showing and
 * the activity still exists.
 */
package com.ixtalor.sdk.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.ixtalor.core.util.ResHelper;

/**
 * 网络请求时的加载框。show与dismiss可以重复调用，页面结束后调用也不会出错。
 */
public class LoadingDialogWrapper {

    /**
     * The constructor is private, so this factory is the only way to get an instance.
     */
    public static LoadingDialogWrapper create(Activity activity) {
        return new LoadingDialogWrapper(activity);
    }

    private final Activity activity;
    private final Dialog dialog;

    private LoadingDialogWrapper(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity, ResHelper.getStyle(activity, "AppTheme.ThemeOverlay.Transparent.AlertDialog"));
        dialog.setContentView(ResHelper.getLayout(activity, "xt_dialog_loading"));
        // A touch outside the dialog does not close it, so only dismiss takes it away.
        dialog.setCanceledOnTouchOutside(false);
    }

    public void show() {
        // 登录成功的回调在数据库线程上执行（AccountHelper.save），窗口只能在主线程显示
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Posts this same method to the UI thread and stops here; the checks below run there.
            activity.runOnUiThread(this::show);
            return;
        }
        // A finishing or destroyed activity can no longer host a window, so showing is skipped.
        if (dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        dialog.show();
    }

    public void dismiss() {
        // 页面销毁时窗口已随之移除，不能再dismiss
        if (!dialog.isShowing() || activity.isDestroyed()) {
            return;
        }
        dialog.dismiss();
    }
}
