package com.fenrofen.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "co.tv365.app";
    public static final String BUILD_TYPE = "release";
    public static final String APP_LABEL = "91COC";
    public static final String CHANNEL_CODE = "official";
    public static final String APP_CHANNEL_META_KEY = "co.tv365.app.CHANNEL_CODE";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.0.3";
    public static final String APP_UA_NAME = "91COC";
    public static final String APP_BASE_URL = "https://example.com";
    public static final String APP_BOOTSTRAP_SEED_URL = "http://seed.example/bootstrap.json";
    public static final String BOOTSTRAP_API = "/api/app_bootstrap.php";
    public static final String VERSION_API = "/api/app_version.php";
    public static final String REPORT_INSTALL_API = "/api/app_report_install.php";
    public static final String REPORT_ACTIVE_API = "/api/app_report_active.php";
    public static final String REPORT_EVENT_API = "/api/app_report_event.php";
}
