/*
 * Reads floater settings from a JSON object, with missing keys read as false or empty, and maps an
 * engine name set separately onto EngineType.
 */
package com.mivaria.operate.impl.floater;

import org.json.JSONObject;

public class FloaterConfig {
    public String engineType;
    public String gameContainer;
    public boolean cocosFixSize;
    public boolean switched;
    public boolean hasFixSizeKey;

    public FloaterConfig(JSONObject floaterConfigJson) {
        this.switched = floaterConfigJson.optBoolean("switched", false);
        // Records whether cocos_fix_size is present at all, which optBoolean alone cannot tell
        // apart from an explicit false.
        this.hasFixSizeKey = floaterConfigJson.has("cocos_fix_size");
        this.cocosFixSize = floaterConfigJson.optBoolean("cocos_fix_size", false);
        this.gameContainer = floaterConfigJson.optString("game_container", "");
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    public EngineType getEngineType() {
        EngineType engineType;
        try {
            // Matching ignores case, so "unity" gives UNITY; a never-set (null) name or an unknown
            // name throws, and either case yields UNKNOWN.
            engineType = EngineType.valueOf(this.engineType.toUpperCase());
        } catch (Exception e) {
            engineType = EngineType.UNKNOWN;
        }
        return engineType;
    }

    public String toString() {
        return "FloaterConfig{switched=" + this.switched + ", engineType='" + this.engineType + '\'' + '}';
    }

    public enum EngineType {
        COCOS,
        UNITY,
        WEB,
        UNKNOWN,
        LAYA,
        EGRET
    }
}
