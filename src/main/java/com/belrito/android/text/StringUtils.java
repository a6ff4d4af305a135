/*
 * Static helpers only; the private constructor stops instances.
 */
package com.belrito.android.text;

import android.text.TextUtils;

/**
 * Empty and equal checks that accept null.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Two nulls count as equal; null never equals a non-null string.
     */
    public static boolean areEqual(String first, String second) {
        return TextUtils.equals(first, second);
    }
}
