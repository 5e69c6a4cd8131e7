/*
 * Holds checkNotNull, which returns its argument or throws NullPointerException with the given
 * message.
 */
package com.callarex.ad.download;

public final class StringUtils {
    private StringUtils() {
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
