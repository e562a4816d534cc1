package com.valvinix.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.valvinix.app.client";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "client";
  public static final int VERSION_CODE = 46;
  public static final String VERSION_NAME = "0.8.71";
  public static final String APP_VERSION = "0.8.71";
}
