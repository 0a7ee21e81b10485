/*
 * Wraps android.util.Log so that every level (v, d, i, w, e, wtf) tags each message with the
 * calling class, method and line, prefixed by customTagPrefix. Each public method first asks
 * options() for the SDK options. When none are available yet it logs unconditionally. Once options
 * exist it logs only in debug mode and, for the variants that take text, only when the content is
 * non-empty. The tag comes from generateTag, which reads a fixed stack depth, so it must be called
 * directly from one of these public methods. customTagPrefix is mutable static state that every
 * call reads.
 */
package com.ixtalor.core.util;

import android.text.TextUtils;
import android.util.Log;

import com.ixtalor.sdk.Option;
import com.ixtalor.sdk.XTApiManager;

import java.util.Locale;

public class LogUtil {


    /**
     * Public and mutable, so any caller can change the prefix for all later tags. A null or empty
     * value drops the prefix and colon, e.g. the tag becomes MainActivity.onCreate(Line:42).
     */
    public static String customTagPrefix = "XTSDK-v2.1.1";

    private LogUtil() {
    }

    /**
     * The SDK options, or null before register (XTApiManager.getOptions throws until then).
     */
    private static Option options() {
        try {
            return XTApiManager.getOptions();
        } catch (NullPointerException e) {
            return null;
        }
    }

    private static String generateTag() {
        // Frame 0 is generateTag, frame 1 the public log method and frame 2 its caller. Routing a
        // log call through one more helper would therefore tag that helper instead of the real
        // caller.
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String tag = "%s.%s(Line:%d)";
        String callerClazzName = caller.getClassName();
        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
        tag = String.format(Locale.getDefault(), tag, callerClazzName, caller.getMethodName(), caller.getLineNumber());
        tag = TextUtils.isEmpty(customTagPrefix) ? tag : customTagPrefix + ":" + tag;
        return tag;
    }


    public static void v(String content) {
        // The guard tests length with TextUtils, but the message is built with TextHelper, which
        // ignores spaces. In debug mode "   " passes the guard and is logged as an empty message,
        // while "" is dropped. Before options exist, even null content is logged, as an empty
        // message.
        if (options() == null || (options().isDebug() && !TextUtils.isEmpty(content))) {
            String tag = generateTag();
            Log.v(tag, (TextHelper.isNotEmpty(content) ? content : ""));
        }
    }

    public static void v(String content, Throwable tr) {
        if (options() == null || (options().isDebug() && !TextUtils.isEmpty(content))) {
            String tag = generateTag();
            Log.v(tag, (TextHelper.isNotEmpty(content) ? content : ""), tr);
        }
    }


    public static void d(String content) {
        if (options() == null || (options().isDebug() && !TextUtils.isEmpty(content))) {
            String tag = generateTag();
            Log.d(tag, (TextHelper.isNotEmpty(content) ? content : ""));
        }
    }

    public static void d(String content, Throwable tr) {
        if (options() == null || (options().isDebug() && !TextUtils.isEmpty(content))) {
            String tag = generateTag();
            Log.d(tag, (TextHelper.isNotEmpty(content) ? content : ""), tr);
        }
    }

    public static void i(String content) {
        if (options() == null || (options().isDebug() && !TextUtils.isEmpty(content))) {
            String tag = generateTag();
            Log.i(tag, (TextHelper.isNotEmpty(content) ? content : ""));
        }
    }

    public static void i(String content, Throwable tr) {
        if (options() == null || (options().isDebug() && !TextUtils.isEmpty(content))) {
            String tag = generateTag();
            Log.i(tag, (TextHelper.isNotEmpty(content) ? content : ""), tr);
        }
    }


    public static void w(String content) {
        if (options() == null || (options().isDebug() && !TextUtils.isEmpty(content))) {
            String tag = generateTag();
            Log.w(tag, (TextHelper.isNotEmpty(content) ? content : ""));
        }
    }

    public static void w(String content, Throwable tr) {
        if (options() == null || (options().isDebug() && !TextUtils.isEmpty(content))) {
            String tag = generateTag();
            Log.w(tag, (TextHelper.isNotEmpty(content) ? content : ""), tr);
        }
    }

    public static void w(Throwable tr) {
        // Throwable-only variants have no content check, so in debug mode they log every call.
        if (options() == null || options().isDebug()) {
            String tag = generateTag();
            Log.w(tag, tr);
        }
    }


    public static void e(String content) {
        if (options() == null || (options().isDebug() && !TextUtils.isEmpty(content))) {
            String tag = generateTag();
            Log.e(tag, (TextHelper.isNotEmpty(content) ? content : ""));
        }
    }

    public static void e(String content, Throwable tr) {
        if (options() == null || (options().isDebug() && !TextUtils.isEmpty(content))) {
            String tag = generateTag();
            Log.e(tag, (TextHelper.isNotEmpty(content) ? content : ""), tr);
        }
    }


    public static void wtf(String content) {
        if (options() == null || (options().isDebug() && !TextUtils.isEmpty(content))) {
            String tag = generateTag();
            Log.wtf(tag, (TextHelper.isNotEmpty(content) ? content : ""));
        }
    }

    public static void wtf(String content, Throwable tr) {
        if (options() == null || (options().isDebug() && !TextUtils.isEmpty(content))) {
            String tag = generateTag();
            Log.wtf(tag, (TextHelper.isNotEmpty(content) ? content : ""), tr);
        }
    }

    public static void wtf(Throwable tr) {
        if (options() == null || options().isDebug()) {
            String tag = generateTag();
            Log.wtf(tag, tr);
        }
    }


}
