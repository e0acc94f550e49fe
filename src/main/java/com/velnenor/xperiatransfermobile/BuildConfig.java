package com.velnenor.xperiatransfermobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velnenor.xperiatransfermobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 4587554;
  public static final String VERSION_NAME = "2.3.A.0.34";

  // Fields from build type: release
  public static final boolean IS_RELEASE_BUILD = true;
  public static final boolean REPORT_ANALYTICS = true;
  public static final boolean REPORT_CRASHES = true;
}
