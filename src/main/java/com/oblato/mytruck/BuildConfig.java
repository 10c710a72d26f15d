package com.oblato.mytruck;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.oblato.mytruck";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 1422;
  public static final String VERSION_NAME = "1.3.1";
  // Fields from the variant
  public static final String DEFAULT_BOS_URL = "https://service.example/drvutil/";
  public static final boolean DEBUG_MODE = false;
}
