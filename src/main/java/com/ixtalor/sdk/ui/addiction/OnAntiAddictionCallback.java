package com.ixtalor.sdk.ui.addiction;

import android.app.Activity;

/**
 * 防沉迷弹窗回调：防沉迷逻辑向认证模块回传在线时长状态，并请求打开实名认证
 */
public interface OnAntiAddictionCallback {

    /**
     * 回调在线时长状态
     *
     * @param current 在线时长状态码
     */
    void onlineTimeState(int current);

    /**
     * 打开实名认证提示框
     *
     * @param activity        当前弹窗所在的Activity
     * @param isVisitor       游客模式开启状态
     * @param isOnlineTimeOut 游客在线时长已用完
     * @param isTimeTypeOut   时长类型
     */
    void showRealNameAlertDialog(Activity activity, boolean isVisitor, boolean isOnlineTimeOut, boolean isTimeTypeOut);
}
