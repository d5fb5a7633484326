package com.weltaren.unifiedclientservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.weltaren.unifiedclientservice.chromebox";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "chromebox";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.6";
}
