/*
 * Stand-in for the QuickSDK channel host (not served by any registry): the channel configuration the host
 * ships with the game. It is read from the classpath resource quicksdk_config.properties
 * (stubs/resources): keys quicksdk_channel_name, channel_game_id, screenOrientation,
 * channel_full_screen, callbackUrl, channel_type and product_code.
 */
package com.quicksdk.utility;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class AppConfig {

    public static final String RESOURCE = "quicksdk_config.properties";

    private static AppConfig instance;

    private final Properties properties = new Properties();

    AppConfig(InputStream in) {
        if (in == null) {
            Log.e("quicksdk", RESOURCE + " not found");
            return;
        }
        try {
            properties.load(new InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
            Log.e("quicksdk", "read " + RESOURCE + " failed", e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig(AppConfig.class.getClassLoader().getResourceAsStream(RESOURCE));
        }
        return instance;
    }

    /**
     * The value of key, or null when the configuration has none.
     */
    public String getConfigValue(String key) {
        return properties.getProperty(key);
    }

    /**
     * The channel's number, which the host puts in front of every order id; -1 when missing.
     */
    public int getChannelType() {
        try {
            return Integer.parseInt(properties.getProperty("channel_type", "").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getProductCode() {
        return properties.getProperty("product_code");
    }
}
