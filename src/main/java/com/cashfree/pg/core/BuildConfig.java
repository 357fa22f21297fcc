package com.cashfree.pg.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.cashfree.pg.core";
  public static final String BUILD_TYPE = "release";
  public static final Integer VERSION_CODE = 10000;
  public static final String VERSION_NAME = "1.0.0";
  public static final String SANDBOX_URL = "https://sandbox.cashfree.com/pg/";
  public static final String PRODUCTION_URL = "https://api.cashfree.com/pg/";
}
