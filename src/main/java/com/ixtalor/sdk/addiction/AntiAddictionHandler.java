/*
 * Drives the anti-addiction polling heartbeat on the main thread: messages tagged
 * POLLING_WORKER_WHAT call the single OnTaskCallback when handled. startTask posts one at once,
 * sendMsgDelayed schedules one later, and removeTask clears pending ones.
 */
package com.ixtalor.sdk.addiction;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 防沉迷定时心跳Handler
 **/
public class AntiAddictionHandler extends Handler {

    /**
     * 回调常量
     */
    public static final int POLLING_WORKER_WHAT = 1000;

    /**
     * 回调函数
     */
    private OnTaskCallback callback;

    /**
     * 构造函数
     */
    public AntiAddictionHandler() {
        // Bound to the main looper, so onTask always runs on the UI thread whatever thread builds
        // the handler.
        super(Looper.getMainLooper());
        // Clears any queued polling messages on this handler so it starts empty.
        if (hasMessages(POLLING_WORKER_WHAT)) {
            removeMessages(POLLING_WORKER_WHAT);
        }
    }

    /**
     * 立即开始任务
     */
    public void startTask() {
        sendMsgDelayed(0);
    }

    /**
     * 延迟发送消息
     *
     * @param delayMillis 延迟毫秒
     */
    public void sendMsgDelayed(int delayMillis) {
        // Every call adds another message, so callers remove pending ones first to keep at most
        // one queued.
        super.sendEmptyMessageDelayed(POLLING_WORKER_WHAT, delayMillis);
    }

    /**
     * 移除心跳任务
     */
    public void removeTask() {
        if (hasMessages(POLLING_WORKER_WHAT)) {
            super.removeMessages(POLLING_WORKER_WHAT);
        }
    }

    /**
     * 设置回调函数
     *
     * @param callback 回调函数
     */
    public void setCallback(OnTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {

        // Messages with another what, or arriving before a callback is set, are dropped.
        if (msg.what == POLLING_WORKER_WHAT && callback != null) {
            callback.onTask();
        }

    }

    /**
     * Handler回调
     */
    public interface OnTaskCallback {

        /**
         * 回调事件
         */
        void onTask();

    }
}
