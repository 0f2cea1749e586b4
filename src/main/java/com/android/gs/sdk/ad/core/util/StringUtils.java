/*
 * A single null-safe emptiness check; text made only of spaces still counts as not empty.
 */
package com.android.gs.sdk.ad.core.util;

public final class StringUtils {

    public static boolean isNotEmpty(CharSequence str) {
        return str != null && str.length() > 0;
    }
}
