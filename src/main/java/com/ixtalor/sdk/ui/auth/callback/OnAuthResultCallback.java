package com.ixtalor.sdk.ui.auth.callback;

import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.ui.auth.AuthType;

/**
 * 登录页（手机、账号、一键登录）的登录结果回调
 */
public interface OnAuthResultCallback {

    /**
     * 登录成功
     *
     * @param account  登录的账户
     * @param authType 登录方式
     */
    void onAuthSuccess(Account account, AuthType authType);

    /**
     * 登录失败
     *
     * @param code 错误码
     * @param msg  错误信息
     */
    void onAuthFailure(int code, String msg);
}
