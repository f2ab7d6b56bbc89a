package com.ixvevik;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ixvevik.modmenu";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "2.0";
    public static final int VERSION_CODE = 1;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
