/*
 * Sends the two message codes from ScanQRCodePayDialog to two runnables on the main thread. The
 * runnables are read when a message is handled, so they can be set after messages are queued.
 */
package com.ixtalor.sdk.ui.payment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 扫码支付的轮询Handler：{@link ScanQRCodePayDialog#ACTION_TASK_WHAT} 查询支付结果，
 * {@link ScanQRCodePayDialog#ACTION_TIMEOUT_WHAT} 支付超时
 */
public class ScanQRCodePayHandler extends Handler {

    private Runnable onTaskCallback;
    private Runnable timeoutCallback;

    public ScanQRCodePayHandler() {
        // 回调会操作界面，所以绑定主线程
        super(Looper.getMainLooper());
    }

    public void setOnTaskCallback(Runnable onTaskCallback) {
        this.onTaskCallback = onTaskCallback;
    }

    public void setTimeoutCallback(Runnable timeoutCallback) {
        this.timeoutCallback = timeoutCallback;
    }

    @Override
    public void handleMessage(Message msg) {
        // A code whose runnable is null, or any other code, is dropped without effect.
        if (msg.what == ScanQRCodePayDialog.ACTION_TASK_WHAT && onTaskCallback != null) {
            onTaskCallback.run();
        } else if (msg.what == ScanQRCodePayDialog.ACTION_TIMEOUT_WHAT && timeoutCallback != null) {
            timeoutCallback.run();
        }
    }
}
