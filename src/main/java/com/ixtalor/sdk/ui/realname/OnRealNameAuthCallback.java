package com.ixtalor.sdk.ui.realname;

/**
 * 实名认证结果回调
 */
public interface OnRealNameAuthCallback {

    /**
     * 认证完成回调
     *
     * @param realState 认证状态
     * @param pi        认证返回的pi
     * @param realName  真实姓名
     * @param idCard    真实身份证
     */
    void onRealNameAuthCompleted(int realState, String pi, String realName, String idCard);

    /**
     * 显示防沉迷弹窗
     */
    void showAntiAddictionAlertDialog();

    /**
     * 实名认证取消
     *
     * @param visitor 用户在提示框中选择游客进入（true）
     */
    void onRealNameAuthCancel(boolean visitor);
}
