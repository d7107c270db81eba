package com.mivaria.operate.api;

/**
 * The user listener
 */
public interface TheeUserListener {
    /**
     * On logout
     */
    void onLogout();
}
