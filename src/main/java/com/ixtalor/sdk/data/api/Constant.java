package com.ixtalor.sdk.data.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ixtalor.core.util.ToastHelper;

/**
 * 打开 APP 的链接：APP_AUTH_URL 填入要打开的页面，start3011APP 用这个链接打开 APP。
 */
public final class Constant {

    /**
     * The page to open goes into the one %s; callers append more query parameters after it.
     */
    public static final String APP_AUTH_URL = "gameapp://open?page=%s";

    /**
     * 授权登录，结果由 APP 以广播返回（AuthBroadcastReceiver）
     */
    public static final String AUTHORIZATION = "authorization";
    public static final String GAME_DETAILS = "game_details";
    public static final String HOME_PAGE = "home_page";
    public static final String COMMODITY_DETAILS = "commodity_details";

    private Constant() {
    }

    /**
     * Opens the link in the app; when no app takes it, the player is told to install it.
     */
    public static void start3011APP(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // Only a missing handler app is caught; any other failure of startActivity reaches the
            // caller.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastHelper.show("未检测到APP，请先安装");
        }
    }
}
