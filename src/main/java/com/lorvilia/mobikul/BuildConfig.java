package com.lorvilia.mobikul;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "example.store.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mobikul";
  public static final int VERSION_CODE = 201;
  public static final String VERSION_NAME = "2.1";
}
