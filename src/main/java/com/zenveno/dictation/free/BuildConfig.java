package com.zenveno.dictation.free;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenveno.dictation.free";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.13.0";
  // Fields from build type: release
  public static final int VERSION_CODE = 81;
}
