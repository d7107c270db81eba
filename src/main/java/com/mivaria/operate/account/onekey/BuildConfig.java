package com.mivaria.operate.account.onekey;

public final class BuildConfig {
    public static final int VERSION_CODE = 100;
    public static final String BUILD_TYPE = "release";
    public static final String MODULE_VERSION = "2.9.0";
    public static final String CORE_VERSION = "4.5.9";
    public static final String SDK_VERSION = "5.9.6";
    public static final String PLUGIN_VERSION = "6.1.1";
}
