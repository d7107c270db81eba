package com.mivaria.operate.dll.CocosJs;

import android.app.Application;

public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CocosEnginePreHook.preHook(this, 183);
    }
}
