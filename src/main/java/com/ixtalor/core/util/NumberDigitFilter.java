package com.ixtalor.core.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a number field to at most decimalDigits places after the point; with 0 no point is
 * allowed, so only whole amounts can be typed.
 */
public class NumberDigitFilter implements InputFilter {
    private final int decimalDigits;

    public NumberDigitFilter(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text the field would hold after this edit: "12.3" with "4" typed at the end gives
        // "12.34".
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        int point = result.indexOf('.');
        if (point < 0) {
            return null;
        }
        // Counts the digits after the first point: "1.234" has 3 and is refused when decimalDigits
        // is 2.
        if (decimalDigits <= 0 || result.length() - point - 1 > decimalDigits) {
            // Refuses the edit: the replaced part of the field stays as it was.
            return dest.subSequence(dstart, dend);
        }
        return null;
    }
}
