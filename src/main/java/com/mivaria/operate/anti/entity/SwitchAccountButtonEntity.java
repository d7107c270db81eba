/*
 * Adds a visibility flag, read from the show key, to a ButtonEntity.
 */
package com.mivaria.operate.anti.entity;

import org.json.JSONObject;

/**
 * 切换账号按钮
 */
public class SwitchAccountButtonEntity extends ButtonEntity {

    public boolean visible;

    @Override
    public void parse(JSONObject data) {
        // A null object leaves visible false and the inherited fields null.
        if (data == null) {
            return;
        }
        super.parse(data);
        visible = data.optBoolean("show");
    }

    public boolean isVisible() {
        return visible;
    }
}
