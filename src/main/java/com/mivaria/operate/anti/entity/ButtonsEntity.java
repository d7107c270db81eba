/*
 * Holds an ordered array of buttons parsed from a buttons JSON array, and returns the first two
 * buttons or their names rendered from HTML by position. Subclasses call this parse from their own
 * parse, so the array is filled before their own fields are read.
 */
package com.mivaria.operate.anti.entity;

import android.text.Html;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多按钮（只实现了两个按钮）
 */
public class ButtonsEntity {

    /**
     * Stays null when the JSON has no buttons array; every getter checks for null and for length
     * before indexing.
     */
    public ButtonEntity[] buttons;

    /**
     * 获取第一个按钮
     *
     * @return 第一个按钮
     */
    public ButtonEntity getFirstButton() {
        if (buttons != null && buttons.length > 0) {
            return buttons[0];
        }
        return null;
    }

    public CharSequence getFirstButtonText() {
        // Returns null for a missing button or an empty name rather than empty text; a name such
        // as "<b>OK</b>" comes back as styled text from Html.fromHtml.
        if (buttons != null && buttons.length > 0 && !TextUtils.isEmpty(buttons[0].getName())) {
            return Html.fromHtml(buttons[0].getName());
        }
        return null;
    }

    public ButtonEntity getSecondButton() {
        if (buttons != null && buttons.length > 1) {
            return buttons[1];
        }
        return null;
    }

    public CharSequence getSecondButtonText() {
        if (buttons != null && buttons.length > 1 && !TextUtils.isEmpty(buttons[1].getName())) {
            return Html.fromHtml(buttons[1].getName());
        }
        return null;
    }

    /**
     * jsonObject解析
     *
     * @param data jsonObject
     */
    public void parse(JSONObject data) {
        JSONArray buttonsArray = data.optJSONArray("buttons");
        if (buttonsArray != null) {
            int length = buttonsArray.length();
            // The array is sized exactly to the JSON array, so with three entries a third button
            // is stored but no getter returns it; a non-object element gives a ButtonEntity with
            // null fields.
            buttons = new ButtonEntity[length];
            for (int i = 0; i < length; i++) {
                buttons[i] = new ButtonEntity();
                buttons[i].parse(buttonsArray.optJSONObject(i));
            }
        }
    }

}
