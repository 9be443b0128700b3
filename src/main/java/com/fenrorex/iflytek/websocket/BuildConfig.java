package com.fenrorex.iflytek.websocket;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.fenrorex.iflytek.websocket";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "standard";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
