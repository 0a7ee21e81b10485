/*
 * Listens for a login result broadcast by another app. It turns the Intent into a ResultBody of
 * Account and reports a cancel (code 101) or a failure code through OnAppAuthLoginCallback. On
 * success it saves the account via AccountHelper and calls onAuthCompleted only once that save has
 * finished.
 */
package com.ixtalor.sdk.ui.auth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;

public class AuthBroadcastReceiver extends BroadcastReceiver {

    /**
     * Only intents with this exact action reach onReceive.
     */
    private static final String ACTION_AUTH_RECEIVER = "com.xt3011.gameapp.authorization";

    private OnAppAuthLoginCallback callback;

    /**
     * 注册接收器
     */
    public static AuthBroadcastReceiver register(Activity activity, OnAppAuthLoginCallback appAuthLoginCallback) {
        // The callback is set before registering, so the first broadcast already has a listener.
        // The caller owns the returned receiver and must unregister it; AuthSwitcherDialog does so
        // in onDestroyView.
        AuthBroadcastReceiver authBroadcastReceiver = new AuthBroadcastReceiver();
        authBroadcastReceiver.setOnAppAuthLoginCallback(appAuthLoginCallback);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_AUTH_RECEIVER);
        // The companion app sends the result, so the receiver is exported; from Android 13 that is
        // stated, as Android 14 requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(authBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(authBroadcastReceiver, intentFilter);
        }
        return authBroadcastReceiver;
    }

    public void setOnAppAuthLoginCallback(OnAppAuthLoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intent extras are parsed into the same ResultBody shape used by the network login
        // replies.
        ResultBody<Account> accountResultBody = Account.formatAppAuth(intent);
        // Code 101 is reported with a fixed "cancelled" message instead of the parsed one.
        if (accountResultBody.getCode() == 101) {// 取消登陆
            if (callback != null) {
                callback.onAuthFailure(101, "取消登录");
                return;
            }
        }
        if (accountResultBody.getCode() != 1) {
            if (callback != null) {
                callback.onAuthFailure(accountResultBody.getCode(), accountResultBody.getMsg());
                return;
            }
        }
        Account account = accountResultBody.getData();
        // The account's own username is stored as the login name, not text typed by the user.
        AccountHelper.getDefault()
                .save(account, account.getUsername(), AuthType.APP_AUTH, isSaveCompleted -> {
                    // 切换到下一步或回调
                    if (callback != null) {
                        if (isSaveCompleted) {
                            callback.onAuthCompleted(account);
                        } else {
                            // A failed save is reported as 101, the same code as a cancel.
                            callback.onAuthFailure(101, "登录失败");
                        }
                    }
                });
    }

    /**
     * Both methods have empty defaults, so an implementer overrides only the outcomes it cares
     * about.
     */
    public interface OnAppAuthLoginCallback {

        /**
         * APP 授权登录完成.
         */
        default void onAuthCompleted(Account account) {
        }

        default void onAuthFailure(int code, String msg) {
        }
    }

}
