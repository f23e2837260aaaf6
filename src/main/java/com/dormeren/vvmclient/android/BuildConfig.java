package com.dormeren.vvmclient.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gci.android.visualvm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "GCI";
  public static final int VERSION_CODE = 2457;
  public static final String VERSION_NAME = "2.2.0";
}
