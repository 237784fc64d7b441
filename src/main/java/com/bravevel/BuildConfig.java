package com.bravevel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "in.darpanpetrolpump";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1751563865;
  public static final String VERSION_NAME = "3.16.15";
}
