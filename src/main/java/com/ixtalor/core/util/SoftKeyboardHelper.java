/*
 * Shows or hides the soft keyboard for a given view through the InputMethodManager obtained from
 * that view's context.
 */
package com.ixtalor.core.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboardHelper {

    private static final float KEYBOARD_VISIBLE_THRESHOLD_DP = 100f;

    public static void hideSoftInput(View view) {
        view.clearFocus();
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void showSoftInput(View view) {
        showSoftInput(view, 100);
    }

    public static void showSoftInput(View view, long delay) {
        // Nothing is scheduled when requestFocus fails, e.g. for a view that cannot take focus.
        if (view.requestFocus()) {
            // The show request runs on the view's message queue after delay ms (100 by default).
            // It uses SHOW_IMPLICIT, so a later HIDE_NOT_ALWAYS can dismiss it.
            view.postDelayed(() -> {
                InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }, delay);
        }
    }
}
