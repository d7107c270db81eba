/*
 * Holds one button's label, action name and target popup id, read from a JSON object.
 */
package com.mivaria.operate.anti.entity;

import org.json.JSONObject;

/**
 * 弹窗按钮
 */
public class ButtonEntity {

    public String name;
    public String func;
    public String popupId;

    public void parse(JSONObject data) {
        // A null object, such as a missing first array element, leaves all three fields null
        // instead of throwing.
        if (data == null) {
            return;
        }
        name = data.optString("name");
        func = data.optString("func");
        popupId = data.optString("popup_id", "");
    }

    public String getName() {
        return name;
    }

    public String getPopupId() {
        return popupId;
    }

    public String getFunc() {
        return func;
    }
}
