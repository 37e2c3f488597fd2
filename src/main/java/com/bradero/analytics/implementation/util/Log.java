package com.bradero.analytics.implementation.util;

/**
 * Logging through android.util.Log under one tag. Messages are String.format patterns, formatted
 * with StringUtils.tryFormatString, so a bad pattern is logged as it is.
 */
public class Log {

    private static final String TAG = "BradeRo";

    /**
     * Detail levels from this one on are logged at VERBOSE priority, the lower ones at DEBUG.
     */
    private static final int VERBOSE_LEVEL = 5;

    public static void logCrit(String message)
    {
        android.util.Log.e(TAG, message);
    }

    /**
     * level: the detail level of the message, 1 for the most important.
     */
    public static void d(int level, String format, Object... args)
    {
        int priority = level >= VERBOSE_LEVEL ? android.util.Log.VERBOSE : android.util.Log.DEBUG;
        android.util.Log.println(priority, TAG, StringUtils.tryFormatString(format, args));
    }

    /**
     * Logs the message at ERROR priority with the exception and its stack trace.
     */
    public static void logException(Throwable e, String format, Object... args)
    {
        android.util.Log.e(TAG, StringUtils.tryFormatString(format, args), e);
    }
}
