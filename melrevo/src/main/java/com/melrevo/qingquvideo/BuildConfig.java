package com.melrevo.qingquvideo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.melrevo.qingquvideo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "envProd";
  public static final int VERSION_CODE = 110;
  public static final String VERSION_NAME = "1.7.5";
  public static final boolean BUILD_DEBUG = false;
  public static final String longVideoServerAddr = "https://longvideoapi.example/longvideoapi/";
  public static final String serverAddr = "https://appvideo.example/appvideo/";
}
