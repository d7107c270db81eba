/*
 * Reads the text size and color of the masked phone number element (id
 * ct_account_insensitive_phone); its vertical offset is not taken from the layout.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.graphics.Color;

import com.mivaria.operate.support.Res;

final class CmPhoneText extends CmAttr {

    public int textSize;
    public int textColor;
    /**
     * Fixed at a quarter of the screen height in dp, for example 800 gives 200; CmUiAssemble
     * passes it as both the top and the bottom number offset.
     */
    public final int marginTop = screenHeightDp >> 2;// /4

    @Override
    public boolean matchesId(int id) {
        return Res.id("ct_account_insensitive_phone") == id;
    }

    @Override
    public String toString() {
        return "$classname{" +
                "textSize=" + textSize +
                ", textColor=" + textColor +
                ", marginTop=" + marginTop + "}";
    }

    @Override
    public void applyAttribute(String name, String value, int resourceId) {
        if ("textSize".equals(name)) {
            textSize = parseSp(value, 20);
        } else if ("textColor".equals(name)) {
            textColor = parseColor(value, Color.BLACK);
        }
    }
}
