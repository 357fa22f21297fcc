package com.cashfree.pg.network;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.cashfree.pg.network";
  public static final String BUILD_TYPE = "release";
  public static final Integer CF_DEFAULT_CONNECTION_TIMEOUT = Integer.parseInt("10000");
  public static final Integer CF_DEFAULT_READ_TIMEOUT = CF_DEFAULT_CONNECTION_TIMEOUT;
  public static final Integer DEFAULT_RETRIES = Integer.parseInt("5");
  public static final Integer DEFAULT_WAIT_TIME_IN_MILLI = Integer.parseInt("2000");
  public static final Integer VERSION_CODE = null;
  public static final String VERSION_NAME = "1.0.1";
}
