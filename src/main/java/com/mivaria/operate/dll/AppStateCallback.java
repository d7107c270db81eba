package com.mivaria.operate.dll;

/**
 * 应用前后台切换的情况回调
 */
public interface AppStateCallback {

    /**
     * 应用切后台，应该被回调到，且会被多次回调
     */
    void onAppBackground();

    /**
     * 应用切前台，应该被回调到，并且会被多次回调
     */
    void onAppForeground();
}
