package com.bradero.analytics.implementation.util;

public class Debug {

    /**
     * Logs an error with the caller's stack when value is null; does not throw.
     */
    public static void assertNotNull(Object value, String name)
    {
        if (value == null) {
            Log.logException(new AssertionError("'" + name + "' is null"), "Assertion failed: '%s' is null", name);
        }
    }
}
