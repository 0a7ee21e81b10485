/*
 * Integer status codes for login, logout and real-name results. The values overlap across groups,
 * with 1 meaning success in all three, so a code only has meaning alongside the callback that
 * delivered it.
 */
package com.ixtalor.sdk;

public class ResultCode {
    //    登入成功
    public static final int AUTH_SUCCESS = 1;
    //    登入失败
    public static final int AUTH_FAILURE = 0;


    //    登出成功
    public static final int LOGOUT_SUCCESS = 1;
    //登出失败
    public static final int LOGOUT_FAILURE = -1;


    //    实名认证成功
    public static final int REAL_NAME_AUTH_SUCCESS = 1;
    //    认证失败
    public static final int REAL_NAME_AUTH_AUTH_FAILURE = -1;
    //    未进行认证
    public static final int REAL_NAME_AUTH_NOT_PERFORMED = 0;
    //    完成防沉迷限制
    public static final int REAL_NAME_AUTH_COMPLETED_ADDICTION_LIMIT = 2;
}
