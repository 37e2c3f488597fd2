package com.drametor.luckystreak.debug;

/**
 * The app's debug log: d(level, format, args...) and logException(e, format, args...), served by
 * the analytics library's own Log, which formats and logs the same calls.
 */
public class Log extends com.bradero.analytics.implementation.util.Log {
}
