package cn.mp365.manage;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.mp365.manage";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1063;
  public static final String VERSION_NAME = "1.3.7";
}
