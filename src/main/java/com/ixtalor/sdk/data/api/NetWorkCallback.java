/*
 * HttpCom.POST calls these on the main thread, handing back the tag it was given.
 */
package com.ixtalor.sdk.data.api;

import com.ixtalor.core.callback.Callback;

/**
 * 旧版网络回调：每个回调都带着发起请求时的 tag，用来区分同一个监听者的不同请求。
 */
public interface NetWorkCallback {

    void onSuccess(String result, String tag);

    void onFailure(String errorMsg, String tag);

    void onCancelled(Callback.CancelledException cex, String tag);
}
