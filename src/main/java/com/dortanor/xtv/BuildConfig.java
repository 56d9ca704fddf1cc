package com.dortanor.xtv;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.dortanor.xtv.v1";

  public static final String APP_CHANNEL = "release";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "tv";

  public static final int VERSION_CODE = 392;

  public static final String VERSION_NAME = "XTV RC392";

  public static final String DEFAULT_API_BASE_URL = "https://api.vendor.example/api/v1/";

  public static final String DEVICE_CLASS = "ANDROID_TV";

  public static final boolean ENABLE_DEMO_MODE = false;

  public static final String OTA_CHECK_URL = "https://api.vendor.example/api/v1/app/updates/check";

  public static final String OTA_DIRECT_APK_URL = "https://panel.vendor.example/downloads/XTV-TV-V1.apk";

  public static final boolean OTA_TEST_LOOPBACK = false;

  public static final String PAIRING_BASE_URL = "https://api.vendor.example/";

  public static final boolean XTV_PILOT_BUILD = false;
}
