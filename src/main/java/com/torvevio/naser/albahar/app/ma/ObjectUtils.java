/*
 * Holds a null-safe equality helper in which a non-null first argument decides through its own
 * equals method.
 */
package com.torvevio.naser.albahar.app.ma;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a value are not.
     */
    static boolean equals(Object a, Object b) {
        return (a == null ? b == null : a.equals(b));
    }
}
