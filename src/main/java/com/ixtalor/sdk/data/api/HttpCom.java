/*
 * Adapts the tagged NetWorkCallback style to ClientRequest, which sends the POST on its worker
 * thread and calls back on the main thread.
 */
package com.ixtalor.sdk.data.api;

import com.ixtalor.core.callback.Callback;

import java.util.Map;

/**
 * 旧版请求入口：交给 ClientRequest 发送，把原始返回和 tag 交给 NetWorkCallback。
 */
public final class HttpCom {

    private HttpCom() {
    }

    public static void POST(String url, NetWorkCallback callback, Map<String, String> params, String tag) {
        ClientRequest.with().post(url, params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result, tag);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Also reached when callback.onSuccess itself throws (isOnCallback true), so
                // onFailure can follow onSuccess for the same request. getMessage may be null.
                callback.onFailure(ex.getMessage(), tag);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                callback.onCancelled(cex, tag);
            }
        });
    }
}
