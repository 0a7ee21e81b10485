/*
 * Schedules a single polling message on the main looper and, when it fires, hands control to the
 * registered callback, which decides whether to schedule the next one.
 */
package com.ixtalor.sdk.report;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ReportTaskHandler extends Handler {

    private final static int POLLING_WORKER_WHAT = 1000;//pi上报消息类型

    private OnTaskCallback callback;

    public ReportTaskHandler(){
        // Bound to the main looper, so the callback always runs on the main thread.
        super(Looper.getMainLooper());
        if (super.hasMessages(POLLING_WORKER_WHAT)){
            super.removeMessages(POLLING_WORKER_WHAT);
        }
    }

    /**
     * Each call queues another message, so callers clear pending ones first with removeTask to
     * keep a single tick outstanding.
     */
    public void sendMsgDelayed( int delayedTimeMillis) {
        //发送消息
        super.sendEmptyMessageDelayed(POLLING_WORKER_WHAT, delayedTimeMillis);
    }

    public void removeTask(){
        if (super.hasMessages(POLLING_WORKER_WHAT)){
            super.removeMessages(POLLING_WORKER_WHAT);
        }
    }

    public void setCallback(OnTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        // Any other message code is ignored, and a tick with no callback set is dropped silently.
        if (msg.what == POLLING_WORKER_WHAT) {
            if (callback != null) {
                callback.onTask();
            }
        }
    }

    public interface OnTaskCallback{
        /**
         * 线程任务
         */
        void  onTask();
    }
}
