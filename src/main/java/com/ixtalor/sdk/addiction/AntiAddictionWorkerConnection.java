/*
 * Keeps the bound AntiAddictionWorker obtained from the binder, hands it the stored callback on
 * connection, and forwards restart requests to it.
 */
package com.ixtalor.sdk.addiction;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * 服务绑定类
 **/
public class AntiAddictionWorkerConnection implements ServiceConnection {

    /**
     * Null until the service connects; restart does nothing before then.
     */
    private AntiAddictionWorker antiAddictionWorker;
    private OnAntiAddictionCallback callback;

    /**
     * 防沉迷类型回调
     * @param listener OnAntiAddictionCallback
     */
    public void setOnAntiAddictionCallback(OnAntiAddictionCallback listener) {
        this.callback = listener;
    }

    /**
     * 当服务连接时候回调
     *
     * @param name    ComponentName
     * @param service IBinder
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        antiAddictionWorker = ((AntiAddictionWorker.AntiAddictionBinder) service).getService();
        if (this.callback != null) {
            // The callback is passed only at connection time; setting it afterwards does not reach
            // the worker.
            antiAddictionWorker.setOnAntiAddictionCallback(this.callback);
        }
    }

    /**
     * Disconnection leaves the worker reference in place.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * 重新启动轮询任务
     *
     * @param identity 账户类型
     */
    public void restart(boolean identity) {
        if (antiAddictionWorker == null) {
            return;
        }
        antiAddictionWorker.restart(identity);
    }
}
