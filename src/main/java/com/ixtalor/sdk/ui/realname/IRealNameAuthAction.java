/*
 * Base for the real-name authentication dialogs: a ContextWrapper around the given context that
 * holds three flags and a result callback for subclasses to read when they show the prompt, the
 * entry form and the failure dialog. The flag setters return this, so calls chain before a show
 * method; setCallback does not chain.
 */
package com.ixtalor.sdk.ui.realname;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * 实名认证弹窗接口
 */
public abstract class IRealNameAuthAction extends ContextWrapper {

    /**
     * 游客模式开启状态, false则不开启
     */
    protected boolean visitors;

    protected boolean onlineTimeOut;

    protected boolean timeOutType;

    /**
     * May be null; RealNameAuthAction checks it before each call.
     */
    protected OnRealNameAuthCallback callback;

    /**
     * Subclasses pass this instance as the Context for resource lookups and for showing dialogs.
     */
    public IRealNameAuthAction(Context base) {
        super(base);
    }

    public boolean isVisitors() {
        return visitors;
    }

    /**
     * Chainable, e.g.
     * action.setVisitors(true).setTimeOutType(false).showRealNameAuthAlertDialog().
     */
    public IRealNameAuthAction setVisitors(boolean visitors) {
        this.visitors = visitors;
        return this;
    }

    public boolean isOnlineTimeOut() {
        return onlineTimeOut;
    }

    public IRealNameAuthAction setOnlineTimeOut(boolean onlineTimeOut) {
        this.onlineTimeOut = onlineTimeOut;
        return this;
    }

    public boolean isTimeOutType() {
        return timeOutType;
    }

    public IRealNameAuthAction setTimeOutType(boolean timeOutType) {
        this.timeOutType = timeOutType;
        return this;
    }

    public void setCallback(OnRealNameAuthCallback callback) {
        this.callback = callback;
    }

    /**
     * 显示实名认证弹窗提示框
     */
    public abstract void showRealNameAuthAlertDialog();

    /**
     * 显示实名认证填写弹窗
     *
     * @param activity              弹窗所在的Activity
     * @param finishCurrentActivity 认证成功后是否结束该Activity
     */
    public abstract void showRealNameAuthDialog(Activity activity, boolean finishCurrentActivity);

    /**
     * 显示实名认证失败弹窗提示
     */
    public abstract void showRealNameAuthFailureDialog();
}
