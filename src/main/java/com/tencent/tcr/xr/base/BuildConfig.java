package com.tencent.tcr.xr.base;

public final class BuildConfig {
    public static final String BUILD_TIME = "20240318_2158";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int DEBUG_LEVEL = 4;
    public static final String GIT_COMMIT = "492f3be70";
    public static final String LIBRARY_PACKAGE_NAME = "com.tencent.tcr.xr.base";
    public static final String VERSION = "1.0.10-SNAPSHOT";
}
