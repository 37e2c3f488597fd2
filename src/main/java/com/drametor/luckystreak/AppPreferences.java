/*
 * Stores two integer cache version numbers in the app's private SharedPreferences file, which is
 * named after the package. A value that was never written reads as 0. Each setter commits
 * synchronously, so the value is written by the time the setter returns.
 */
package com.drametor.luckystreak;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

  private static final String kPrefsKeyCacheVersionDb = "cacheVersionDb";
  private static final String kPrefsKeyCacheVersionWeb = "cacheVersionWeb";
  private static final String kPrefsKeyCacheAppVersion = "cacheAppVersion";

  private static SharedPreferences getPreferences(final Context ctx) {
    return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
  }

  public static int getCacheVersionDb(final Context ctx) {
    return getPrefsInt(ctx, kPrefsKeyCacheVersionDb);
  }

  public static void setCacheVersionDb(final Context ctx, final int v) {
    setPrefsInt(ctx, kPrefsKeyCacheVersionDb, v);
  }

  public static int getCacheVersionWeb(final Context ctx) {
    return getPrefsInt(ctx, kPrefsKeyCacheVersionWeb);
  }

  public static void setCacheVersionWeb(final Context ctx, final int v) {
    setPrefsInt(ctx, kPrefsKeyCacheVersionWeb, v);
  }

  /**
   * The default is 0, so on a fresh install both caches read as version 0.
   */
  private static int getPrefsInt(final Context ctx, final String key) {
    return getPreferences(ctx).getInt(key, 0);
  }

  private static void setPrefsInt(final Context ctx, final String key,
      final int v) {
    SharedPreferences pref = getPreferences(ctx);
    SharedPreferences.Editor editor = pref.edit();
    editor.putInt(key, v);
    // commit blocks until the write finishes, unlike apply, so calling this on the UI thread waits
    // for disk.
    editor.commit();
  }

}
