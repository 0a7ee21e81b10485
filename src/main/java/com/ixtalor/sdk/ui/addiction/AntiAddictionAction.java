/*
 * Runs the anti-addiction check by binding AntiAddictionWorker, which reports through a connection
 * callback, and opens an AntiAddictionAlertDialog when online time runs out.
 * startAntiAddictionTask binds once and stores the connection. restartAntiAddictionTask reaches
 * only a bound connection. closeAntiAddictionTask unbinds and clears the connection, so a later
 * start can bind again. The object itself is the Context used to bind the service, read strings
 * and launch the dialogs.
 */
package com.ixtalor.sdk.ui.addiction;

import android.content.Context;
import android.content.Intent;

import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.addiction.AntiAddictionWorker;
import com.ixtalor.sdk.addiction.AntiAddictionWorkerConnection;

/**
 * 防沉迷逻辑实现：绑定防沉迷服务轮询在线时长，时长用完时弹出提示框
 */
public class AntiAddictionAction extends IAntiAddictionAction {

    /**
     * 当前绑定防沉迷服务的连接，未绑定时为null
     */
    private AntiAddictionWorkerConnection connection;

    public AntiAddictionAction() {
        // Built on the application context from ApplicationProvider, so binding and the dialogs
        // need no Activity.
        super(ApplicationProvider.context());
    }

    @Override
    public void startAntiAddictionTask(boolean identity) {
        // 已绑定时服务仍在轮询，不重复绑定
        if (connection != null) {
            return;
        }
        LogUtil.e("防沉迷\t开启防沉迷任务，已实名：" + identity);
        // The connection is stored before bindService, so a second start during binding returns
        // early.
        connection = new AntiAddictionWorkerConnection();
        connection.setOnAntiAddictionCallback(new com.ixtalor.sdk.addiction.OnAntiAddictionCallback() {
            @Override
            public void onlineTimeState(int code) {
                // The outer callback may be unset; online-time codes are then dropped.
                if (callback != null) {
                    callback.onlineTimeState(code);
                }
            }

            @Override
            public void onAntiAddiction(boolean identity) {
                // A report from the worker always means time is used up, so the flag passed is
                // true.
                showAntiAddictionAlertDialog(identity, true);
            }
        });
        Intent intent = new Intent(this, AntiAddictionWorker.class);
        // The worker gets the real-name state when it is bound; a later change goes through
        // restartAntiAddictionTask.
        intent.putExtra(AntiAddictionWorker.EXTRA_ACCOUNT_IDENTITY, identity);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void restartAntiAddictionTask(boolean identity) {
        // Does nothing before a start or after a close, since there is no connection then.
        if (connection != null) {
            connection.restart(identity);
        }
    }

    @Override
    public void closeAntiAddictionTask() {
        if (connection == null) {
            return;
        }
        LogUtil.e("防沉迷\t关闭防沉迷任务");
        unbindService(connection);
        // Clearing the field is what lets the next start bind again; otherwise the guard in start
        // would return every time.
        connection = null;
    }

    @Override
    public void showAntiAddictionAlertDialog(boolean identity, boolean onlineTimeOut) {
        // Stored before the dialog opens, so the visitor dialog's button can read it through
        // isOnlineTimeOut.
        setOnlineTimeOut(onlineTimeOut);
        if (identity) {
            showRealPlayerOnlineTimeOutDialog();
        } else {
            showVisitorTimeOutOnlineDialog();
        }
    }

    @Override
    public void showRealPlayerOnlineTimeOutDialog() {
        // Confirm is the only button, and it just closes the alert.
        new AntiAddictionAlertDialog.Builder()
                .setTitle("防沉迷提示")
                .setContent(ResHelper.getString(this, "xt_string_real_player_time_out"))
                .setCancelButtonEnable(false)
                .setConfirmButtonEnable(true)
                .setConfirmButton("我知道了", activity -> activity.finish())
                .show(this);
    }

    @Override
    public void showVisitorTimeOutOnlineDialog() {
        new AntiAddictionAlertDialog.Builder()
                .setTitle("防沉迷提示")
                .setContent(ResHelper.getString(this, "xt_string_visitor_time_out"))
                .setCancelButtonEnable(false)
                .setConfirmButtonEnable(true)
                .setConfirmButton("实名认证", activity -> {
                    // The callback gets the alert Activity before finish runs, so it can still
                    // open the real-name dialog from it.
                    if (callback != null) {
                        callback.showRealNameAlertDialog(activity, isVisitors(), isOnlineTimeOut(), isTimeOutType());
                    }
                    activity.finish();
                })
                .show(this);
    }
}
