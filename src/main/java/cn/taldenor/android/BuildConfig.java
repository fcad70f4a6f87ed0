package cn.taldenor.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String VERSION = "1.2.2";
  public static final int VERSION_CODE = 1002002;
  public static final String BUILD_ID = "b44bf8ffe4bcdb956cc1ab423eb4fc1667f19c6a4a1654836b1bdca96cf72cdb";
}
