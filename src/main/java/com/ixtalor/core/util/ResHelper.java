package com.ixtalor.core.util;

import android.content.Context;
import android.view.View;

/**
 * Finds the SDK's resources by name through the context's package, since none of them is reached
 * through generated R fields. A missing name gives 0 for an id or colour, "" for a string and an
 * empty array for a string array.
 */
public class ResHelper {

    /**
     * getIdentifier gives 0 for a name it does not find. Every caller passes that 0 on or maps it
     * to an empty value.
     */
    private static int getIdentifier(Context context, String name, String type) {
        // Looked up in the context's own package, so the names must exist in the app's package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawable(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    /**
     * Style names are looked up as written, dots included, e.g. "AppTheme.ThemeOverlay.AlertDialog".
     */
    public static int getStyle(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getAnim(Context context, String name) {
        return getIdentifier(context, name, "anim");
    }

    public static int getDimen(Context context, String name) {
        return getIdentifier(context, name, "dimen");
    }

    /**
     * Returns the colour itself (ARGB), resolved against the context's theme.
     */
    public static int getColor(Context context, String name) {
        int id = getIdentifier(context, name, "color");
        // Context.getColor needs API level 23.
        return id == 0 ? 0 : context.getColor(id);
    }

    public static String getString(Context context, String name) {
        int id = getIdentifier(context, name, "string");
        return id == 0 ? "" : context.getString(id);
    }

    public static String[] getStringArray(Context context, String name) {
        int id = getIdentifier(context, name, "array");
        // A new empty array, so callers never get null.
        return id == 0 ? new String[0] : context.getResources().getStringArray(id);
    }

    /**
     * The id is resolved through the view's own context; a missing id name finds no view (null).
     */
    public static <T extends View> T findViewById(View view, String idName) {
        return view.findViewById(getId(view.getContext(), idName));
    }
}
