package com.ellanex.rutas.dev;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.ellanex.rutas.dev";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "0.11.13";
  public static final String UPDATES_URL = "${updates.url}";
}
