package com.ixtalor.sdk.ui.auth.callback;

/**
 * 小号列表弹窗的操作回调
 */
public interface OnSecondaryAccountListCallback {

    /**
     * 切换账号
     */
    void onSwitcherAccount();

    /**
     * 添加小号
     */
    void onAddSecondaryAccount();

    /**
     * 登录小号
     *
     * @param uid 小号uid
     */
    void onLoginSecondaryAccount(String uid);
}
