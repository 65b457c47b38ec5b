package com.zendeza.cykj;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zendeza.cykj";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1190;
  public static final String VERSION_NAME = "1.1.9";
}
