package com.ixtalor.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Opens the QQ client for customer service; the caller has checked that it is installed.
 */
public class CustomerServiceHelper {
    private static final String QQ_PACKAGE_NAME = "com.tencent.mobileqq";

    public static void startQQService(Context context) {
        // Null when the package is not installed or has no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(QQ_PACKAGE_NAME);
        if (intent == null) {
            LogUtil.e("未找到QQ启动页");
            return;
        }
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
