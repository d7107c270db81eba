package com.mivaria.operate.dll.WebClient;

import android.app.Application;

import com.mivaria.operate.dll.WebEnginePreHook;

public class WebEngineApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        WebEnginePreHook.preHook(this, 183);
    }
}
