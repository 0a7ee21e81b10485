package com.ixtalor.core.util;

import android.content.Context;
import android.content.res.Resources;

import com.ixtalor.core.provider.ApplicationProvider;

/**
 * Screen sizes in pixels for the current orientation, and dp to pixel conversion.
 */
public class DisplayHelper {

    /**
     * Read from the application's resources on each call, so it follows the current orientation.
     */
    public static int getScreenWidth() {
        return ApplicationProvider.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return ApplicationProvider.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * dp times density, rounded: 350 dp is 700 px at density 2.0.
     */
    public static int dp2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // The cast truncates, so adding 0.5 rounds: 3 dp at density 1.5 is 4.5 + 0.5, giving 5 px.
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * The system navigation_bar_height dimension; 0 when the system has none.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // 0 means the name was not found, and getDimensionPixelSize(0) would throw.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }
}
