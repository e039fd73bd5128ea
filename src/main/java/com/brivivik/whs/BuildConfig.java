package com.brivivik.whs;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.espial.fmtv.android";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "10.0.0";
    public static final int VERSION_CODE = 1000000010;
}
