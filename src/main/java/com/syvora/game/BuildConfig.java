package com.syvora.game;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.backtodahuang";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "standard";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "1.3.4";
  public static final String ADUP_APP_ID = "";
  public static final String ADUP_APP_KEY = "";
  public static final String ADUP_REWARDED_PLACEMENT_ID = "";
}
