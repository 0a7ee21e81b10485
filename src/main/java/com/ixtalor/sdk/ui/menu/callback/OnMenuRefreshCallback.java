/*
 * Has one method with no arguments or result; a call only signals that the badge counts should be
 * fetched again.
 */
package com.ixtalor.sdk.ui.menu.callback;

/**
 * 请求菜单重新获取各标签的角标数
 */
public interface OnMenuRefreshCallback {

    void onMenuRefreshBadge();
}
