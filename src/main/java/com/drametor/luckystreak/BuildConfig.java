package com.drametor.luckystreak;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.drametor.luckystreak";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lssGoogle";
  public static final int VERSION_CODE = 1000064;
  public static final String VERSION_NAME = "1.0.064";
  // Fields from product flavor: lssGoogle
  public static final boolean ENABLE_CRASH_LOGGING = false;
  public static final String FLAVOR_sku = "lss";
  public static final String FLAVOR_store = "google";
  public static final boolean AMAZON = false;
  public static final boolean GOOGLE = true;
}
