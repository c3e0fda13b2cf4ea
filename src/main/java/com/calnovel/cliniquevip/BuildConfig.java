package com.calnovel.cliniquevip;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.calnovel.esteeclub";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "esteeclub";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "61";
  public static final String BRAND = "01";
}
