package com.ixtalor.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtalor.core.provider.ApplicationProvider;

/**
 * The SDK's one SharedPreferences file, reached through ApplicationProvider.context(). A getter
 * without a default gives false for a missing boolean and null for a missing string.
 */
public class PreferencesHelper {
    private static final String PREFERENCES_NAME = "xian_tu_preferences";

    /**
     * The holder class loads on the first getDefault call, and class initialisation runs once even
     * across threads.
     */
    private static class SingletonHolder {
        private final static PreferencesHelper singleton = new PreferencesHelper();
    }

    private PreferencesHelper() {
    }

    public static PreferencesHelper getDefault() {
        return SingletonHolder.singleton;
    }

    /**
     * Taken from the current context on each call, so a context registered later is used.
     */
    private SharedPreferences getPreferences() {
        // MODE_PRIVATE keeps the file to this app.
        return ApplicationProvider.context().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public void put(String key, String value) {
        // apply writes to disk in the background, and reads in this process see the new value at
        // once.
        getPreferences().edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        getPreferences().edit().remove(key).apply();
    }
}
