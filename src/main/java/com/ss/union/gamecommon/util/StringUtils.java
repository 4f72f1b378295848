package com.ss.union.gamecommon.util;

/**
 * String helpers.
 */
public class StringUtils {

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Null-safe equals. */
    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
