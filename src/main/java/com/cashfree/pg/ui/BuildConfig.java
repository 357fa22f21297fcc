package com.cashfree.pg.ui;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.cashfree.pg.ui";
  public static final String SANDBOX_URL = "https://sandbox.cashfree.com/pg/";
  public static final String PRODUCTION_URL = "https://api.cashfree.com/pg/";
  public static final String BUILD_TYPE = "release";
  public static final Integer VERSION_CODE = 10011;
  public static final String VERSION_NAME = "1.0.11";
  public static final String DEFAULT_HEADERS = "{\"x-api-version\":\"2021-05-21\"}";
}
