package com.ixtalor.sdk.factory;

import android.app.Activity;

import java.lang.reflect.InvocationTargetException;

/**
* desc : XTApi 创建工厂
*/
public class XTApiFactory {

    /**
     * 创建XTApi
     * @param activity 当前Activity
     * @param tClazz XTApi class
     * @param <T> T extends XTApiAbstract
     * @return T extends XTApiAbstract
     */
    public static <T extends XTApiAbstract> T create(Activity activity, Class<T> tClazz) {
        try {
            // Subclasses must declare a public constructor taking exactly an Activity, or
            // getConstructor fails.
            return tClazz.getConstructor(Activity.class).newInstance(activity);
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException ignored) {
            // The cause is dropped; only the class name appears in the message.
            throw new RuntimeException(tClazz.getCanonicalName() + " create failure");
        }
    }
}
