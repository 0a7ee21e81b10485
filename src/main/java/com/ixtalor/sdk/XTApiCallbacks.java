/*
 * Groups the listener interfaces through which the SDK reports login, logout, payment, exit,
 * character and online-time events back to the game. Login results arrive as AuthResult objects,
 * and logout and payment results arrive as plain int codes.
 */
package com.ixtalor.sdk;

public interface XTApiCallbacks {
    /**
     * 登录回调
     */
    interface OnAuthCallbacks {
        /**
         * 成功回调
         *
         * @param result 认证结果
         */
        void onAuthSuccess(AuthResult result);

        /**
         * 失败回调
         */
        void onAuthFailure();
    }

    /**
     * 用户登录回调
     */
    interface OnAuthenticationCallbacks {
        /**
         * 用户登录回调
         *
         * @param result 登录结果
         */
        void onCallback(AuthResult result);
    }

    /**
     * 用户注销回调
     */
    interface OnLogoutCallbacks {
        /**
         * 用户注销回调
         *
         * @param result 注销结果
         */
        void onCallback(int  result);
    }

    /**
     * 支付结果回调
     */
    interface OnPaymentResultCallbacks {
        /**
         * Receives an int payment status; no payment codes are defined in ResultCode.
         */
        void onCallback(int result);
    }

    /**
     * 退出游戏回调
     */
    interface OnExitGameCallbacks {
        /**
         * Carries no arguments; the call itself signals the exit event.
         */
        void onCallback();
    }

    /**
     * 用户角色回调
     */
    interface OnUserPlayerCharactersCallbacks {
        /**
         * Exactly one of onSuccess or onFailure is meant to carry the outcome, with no data
         * attached.
         */
        void onSuccess();

        void onFailure();
    }

    /**
     * 游戏时长回调
     */
    interface OnlineTimeCallbacks {
        // 定时器回调状态
        void onlineTimeStatus(int status);
    }
}
