package com.fenraro.webscorerforandroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.fenraro.webscorerforandroid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Google";
  public static final int VERSION_CODE = 755;
  public static final String VERSION_NAME = "6.9.0";
  public static final String MAPS_API_KEY = "YOUR_MAPS_API_KEY";
}
