package com.drametor.luckystreak.utils;

public class StringUtils {

    /**
     * Null-safe: two nulls are equal.
     */
    public static boolean equal(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Null-safe: two nulls are equal.
     */
    public static boolean equalIgnoreCase(String a, String b)
    {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * String.valueOf, so null gives "null".
     */
    public static String toString(Object value)
    {
        return String.valueOf(value);
    }
}
