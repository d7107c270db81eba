package com.mivaria.operate.im.port;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public class BuildConfig {
  public static final String APPLICATION_ID = "com.mivaria.im";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.0-SNAPSHOT";
}
