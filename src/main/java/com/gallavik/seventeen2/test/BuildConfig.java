package com.gallavik.seventeen2.test;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.gallavik.candybongz.test";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 19082916;
  public static final String VERSION_NAME = "1.0.2";
}
