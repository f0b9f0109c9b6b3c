package com.brarelia.newsappcommon.utils;

/**
 * String helpers.
 */
public class NBCStringUtils {

    /**
     * True for null, the empty string and a string of white space only.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
