/*
 * Derives the server URLs from one domain, the "app_domain" system property if set, else
 * BuildConfig.app_domain, and exposes the build's version code and name.
 */
package rw.vw.communitycarsharing.utils;

import rw.vw.communitycarsharing.BuildConfig;

public class AppConstants {

    /**
     * Evaluated once when the class loads; setting the property later changes nothing.
     */
    public static final String APP_DOMAIN = System.getProperty("app_domain", BuildConfig.app_domain);
    /**
     * A domain D gives D + "/api/v1", and likewise for the other hosts.
     */
    public static final String HOST_V1 = APP_DOMAIN + "/api/v1";
    public static final String HOST_V2 = APP_DOMAIN + "/api/v2";
    public static final String HOST_V3 = APP_DOMAIN + "/api/v3";
    public static final String AUTH_HOST = APP_DOMAIN + "/api/auth";
    /**
     * Ends with a slash, so callers append a bare relative path, as TripHistoryAdapter does with
     * avatar paths.
     */
    public static final String PICTURES_HOST = APP_DOMAIN + "/storage/";
    public static final String SUPPORT_PHONE = "+250788000000";
    public static final int APP_VERSION = BuildConfig.VERSION_CODE;
    public static final String APP_VERSION_NAME = BuildConfig.VERSION_NAME;
}
