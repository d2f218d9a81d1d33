package com.fennoria.cloudroom;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fennoria.cloudroom";
  public static final String BUILD_TYPE = "release";
}
