package com.quaberio.ebsfm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.quaberio.suaragirifm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "suaragiri";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "2.1";
  // Fields from default config.
  public static final String SPLASH_BG_COLOR = "#84408b";
  public static final int DEFAULT_THEME = 3;
  public static final boolean SPLASH_BG = false;
  public static final String AUDIO_STREAM_ACTION = "suaragiri.AUDIO_STREAM";
  public static final String STOP_ACTION = "suaragiri.STOP_ACTION";
  public static final String AUDIO_VOLUME_ACTION = "suaragiri.AUDIO_VOLUME_ACTION";
  public static final String METADATA_ACTION = "suaragiri.METADATA";
}
