package io.github.dallevio.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.github.dallevio.android";
  public static final String BUILD_TYPE = "release";
  public static final boolean TENHOU_ENABLED = false;
  public static final String LICENSE_SERVER_URL = "https://license.server.example";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "0.7.3";
}
