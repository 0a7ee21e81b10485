package com.ixtalor.sdk.addiction;

/**
 * 防沉迷回调
 */
public interface OnAntiAddictionCallback {

    /**
     * 回调在线时长状态
     *
     * @param code 在线时长状态码
     */
    void onlineTimeState(int code);

    /**
     * 当账户时长结束时回调
     *
     * @param identity 账户类型
     */
    void onAntiAddiction(boolean identity);

}
