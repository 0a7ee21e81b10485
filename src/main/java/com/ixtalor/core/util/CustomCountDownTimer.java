/*
 * Wraps CountDownTimer so that a listener receives whole seconds remaining and a finish notice
 * through an optional Callback, whose methods both default to doing nothing.
 */
package com.ixtalor.core.util;

import android.os.CountDownTimer;

public class CustomCountDownTimer extends CountDownTimer {
    private Callback callback;

    public CustomCountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (callback != null) {
            // Integer division floors the value: 2999 ms left reports 2.
            callback.onTick(millisUntilFinished / 1000);
        }
    }

    @Override
    public void onFinish() {
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        default void onTick(long second) {
        }

        default void onFinish() {
        }
    }
}
