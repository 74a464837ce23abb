package com.obrorix.dinle;

public final class BuildConfig {

    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.obrorix.dinle";
    public static final String FLAVOR = "development";
    public static final int VERSION_CODE = 18;
    public static final String VERSION_NAME = "1.0.15";

    public static final String API_URL_DEVELOPMENT = "http://api.example/";
    public static final String API_DATE_FORMAT_DEVELOPMENT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final boolean IS_PRODUCTION = false;
    public static final String MAINTENANCE_URL = "http://www.maintenance.example/";
    public static final boolean DEBUG = false;
}
