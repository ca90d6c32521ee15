/*
 * Compares two objects with equals; two nulls are equal, and a null is unequal to any non-null
 * object.
 */
package com.mivorio.dev128364.app180894;

/**
 * Null-safe comparisons.
 */
public class StringUtils {
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
