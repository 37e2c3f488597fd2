package com.drametor.luckystreak.debug;

public class Debug {

    /**
     * Logs an error with the caller's stack when condition is false; does not throw.
     */
    public static void assertTrue(boolean condition)
    {
        if (!condition) {
            Log.logException(new AssertionError("assertion failed"), "Assertion failed");
        }
    }
}
