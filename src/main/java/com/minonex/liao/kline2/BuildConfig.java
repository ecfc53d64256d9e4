package com.minonex.liao.kline2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.minonex.liao.kline2_6";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 265;
  public static final String VERSION_NAME = "2.6.2";
  public static final String SharedPreferencesKey = "RFECU APP 2.5";
}
