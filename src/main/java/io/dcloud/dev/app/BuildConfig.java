package io.dcloud.dev.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.dcloud.dev.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 26012303;
    public static final String VERSION_NAME = "3.8.6";
    public static final String OAK = "YOUR_OAK";
    public static final String UTSVersion = "44436c6f7564";
}
