/*
 * Main-thread Handler that turns a message with what equal to ACTION_FLOATING_TOUCH_WHAT into an
 * onAutoToEdgeCallback call. FloatingTouchHelper posts that message with a delay after a snap
 * finishes, and removes it when a new touch begins. Messages with other what values are ignored.
 */
package com.ixtalor.core.floating;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 浮窗拖动handler
 **/
public class FloatingTouchHandler extends Handler {

    //拖动完成后自动到边缘隐藏
    private final OnHandlerCallback callback;

    public FloatingTouchHandler(FloatingTouchHandler.OnHandlerCallback callback) {
        super(Looper.getMainLooper());
        removeMessages(FloatingTouchHelper.ACTION_FLOATING_TOUCH_WHAT);
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == FloatingTouchHelper.ACTION_FLOATING_TOUCH_WHAT) {
            if (callback != null) {
                callback.onAutoToEdgeCallback();
            }
        }
    }

    public interface OnHandlerCallback {

        void onAutoToEdgeCallback();

    }

}
