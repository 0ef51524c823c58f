package com.elletor.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elletor.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 173;
  public static final String VERSION_NAME = "2.12";
  public static final boolean LOG_ENABLE = false;
  public static final boolean LOG_PICASSO = false;
  public static final boolean ENABLE_INSIGHT_TRACKER = true;
  public static final int TOS = 3;
  public static final int STORES_COUNT = 125000;
  public static final boolean IS_DEBUG = false;
  public static final boolean API_PRODUCTION = true;
  public static final boolean ADD_FABRIC = true;
  public static final boolean MIXPANEL_PROD = true;
  public static final String SUPPORT = "android-feedback@example.com";
}
