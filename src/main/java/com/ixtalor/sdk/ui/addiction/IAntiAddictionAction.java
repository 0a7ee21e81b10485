/*
 * Abstract base for anti-addiction logic, built on the Context it is given so that subclasses can
 * show dialogs and run tasks with it. It holds three flags (visitor mode, online time used up,
 * time-out type) and the callback, all protected fields that subclasses read directly. The flag
 * setters return this, so calls can be chained. The abstract methods fall into two groups: the
 * time-out and limit dialogs, and the polling task, which can be started, restarted at once or
 * closed.
 */
package com.ixtalor.sdk.ui.addiction;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * 防沉迷逻辑接口：防沉迷轮询任务与时长提示弹窗
 */
public abstract class IAntiAddictionAction extends ContextWrapper {

    /**
     * 游客模式开启状态, false则不开启
     */
    protected boolean visitors;

    /**
     * Set to true once the online time is used up; it matches the isOnlineTimeOut argument of the
     * callback's real-name dialog request.
     */
    protected boolean onlineTimeOut;

    protected boolean timeOutType;

    /**
     * Stays null until setCallback is called; subclasses must check it before use.
     */
    protected OnAntiAddictionCallback callback;

    public IAntiAddictionAction(Context base) {
        super(base);
    }

    public boolean isVisitors() {
        return visitors;
    }

    public IAntiAddictionAction setVisitors(boolean visitors) {
        this.visitors = visitors;
        return this;
    }

    public boolean isOnlineTimeOut() {
        return onlineTimeOut;
    }

    public IAntiAddictionAction setOnlineTimeOut(boolean onlineTimeOut) {
        this.onlineTimeOut = onlineTimeOut;
        return this;
    }

    public boolean isTimeOutType() {
        return timeOutType;
    }

    public IAntiAddictionAction setTimeOutType(boolean timeOutType) {
        this.timeOutType = timeOutType;
        return this;
    }

    /**
     * Returns void, unlike the flag setters, so it cannot sit inside a setter chain.
     */
    public void setCallback(OnAntiAddictionCallback callback) {
        this.callback = callback;
    }

    /**
     * 显示已实名玩家在线时长已用完弹窗
     */
    public abstract void showRealPlayerOnlineTimeOutDialog();

    /**
     * 显示游客在线时长已用完弹窗
     */
    public abstract void showVisitorTimeOutOnlineDialog();

    /**
     * 显示防沉迷限制弹窗
     *
     * @param identity 是否已实名（有身份证）
     * @param exitGame 确认后是否结束防沉迷任务
     */
    public abstract void showAntiAddictionAlertDialog(boolean identity, boolean exitGame);

    /**
     * 开启防沉迷轮询任务
     *
     * @param identity 账户类型，已实名为true
     */
    public abstract void startAntiAddictionTask(boolean identity);

    /**
     * 立即重新执行防沉迷轮询任务
     *
     * @param identity 账户类型，已实名为true
     */
    public abstract void restartAntiAddictionTask(boolean identity);

    /**
     * 关闭防沉迷轮询任务
     */
    public abstract void closeAntiAddictionTask();
}
