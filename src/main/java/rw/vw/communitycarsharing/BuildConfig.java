package rw.vw.communitycarsharing;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "rw.vw.communitycarsharing";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 39;
    public static final String VERSION_NAME = "3.18";
    public static final String app_domain = "https://app.example";
    public static final String driver_picture_host = "https://drivers.app.example/storage/driver_profile/";
}
