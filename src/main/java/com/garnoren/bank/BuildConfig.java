package com.garnoren.bank;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garnoren.cbiIntbank";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "GooglePlay";
  public static final int VERSION_CODE = 326;
  public static final String VERSION_NAME = "3.2.6";
}
