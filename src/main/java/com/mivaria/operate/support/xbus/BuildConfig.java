package com.mivaria.operate.support.xbus;

class BuildConfig {
    public final static String TAG = "X-BUS";
}
