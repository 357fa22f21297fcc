package com.cashfree.pg.image_caching;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.cashfree.pg.image_caching";
  public static final String BUILD_TYPE = "release";
  public static final Integer VERSION_CODE = 10002;
  public static final String VERSION_NAME = "1.0.2";
  public static final String DEFAULT_HEADERS = "{\"x-api-version\":\"2021-05-21\"}";
}
