package com.ixtalor.core.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.ixtalor.core.provider.ApplicationProvider;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Device facts sent with requests (device id, model, Wi-Fi MAC address), the manufacturer check,
 * and the app's settings screen. The strings are never null, since they go into request
 * parameters.
 */
public class DeviceHelper {

    /**
     * Opens this app's details page in the system settings, where permissions can be granted.
     */
    public static void startCurrentApplicationSettingActivity(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK lets this start from any context, not only an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Compared ignoring case, so any capitalisation of the manufacturer name matches.
     */
    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The MAC address of wlan0, e.g. "02:00:00:00:00:00"; "" when it cannot be read.
     */
    public static String getMacAddress() {
        try {
            // Only the first interface named wlan0 is read, since the loop returns on it.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(networkInterface.getName())) continue;
                byte[] address = networkInterface.getHardwareAddress();
                if (address == null) return "";
                StringBuilder builder = new StringBuilder();
                for (byte b : address) {
                    if (builder.length() > 0) builder.append(':');
                    // %02X prints a byte as unsigned with two digits: -1 gives "FF" and 5 gives
                    // "05". Locale.US keeps the digits ASCII.
                    builder.append(String.format(Locale.US, "%02X", b));
                }
                return builder.toString();
            }
        } catch (Exception e) {
            // Any failure while listing the interfaces ends here and gives "".
            LogUtil.e("获取MAC地址失败:" + e.getMessage());
        }
        return "";
    }

    /**
     * Manufacturer, model and Android version, e.g. "Xiaomi MI 8,Android 10".
     */
    public static String getDeviceInfo() {
        // String concatenation writes a null field as "null", so the result is never null.
        return Build.MANUFACTURER + " " + Build.MODEL + ",Android " + Build.VERSION.RELEASE;
    }

    /**
     * The ANDROID_ID of this device and app signing key; "" when there is none.
     */
    public static String getDeviceId() {
        String androidId = Settings.Secure.getString(ApplicationProvider.context().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return androidId != null ? androidId : "";
    }
}
