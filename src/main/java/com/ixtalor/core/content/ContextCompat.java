package com.ixtalor.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Resource access through the framework API.
 */
public class ContextCompat {

    /**
     * The drawable styled by the context's theme.
     */
    public static Drawable getDrawable(Context context, int id) {
        // Context.getDrawable exists from API 21 on.
        return context.getDrawable(id);
    }
}
