/*
 * Holds the login button's text attributes read from the element with id ct_account_login_text:
 * side margins in dip, label, text size in sp and text color. CmUiAssemble adds these margins to
 * the container's own and passes the text settings to the theme builder.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.graphics.Color;

import com.mivaria.operate.support.Res;

final class CmLoginBtn extends CmAttr {

    public int marginLeft;
    public int marginRight;
    public String text;
    public int textSize;
    public int textColor;

    @Override
    public boolean matchesId(int id) {
        return Res.id("ct_account_login_text") == id;
    }

    @Override
    public String toString() {
        return "$classname{" +
                ", marginLeft=" + marginLeft +
                ", marginRight=" + marginRight +
                ", text='" + text + '\'' +
                ", textColor=" + textColor + "}";
    }

    @Override
    public void applyAttribute(String name, String value, int resourceId) {
        if ("layout_marginLeft".equals(name)) {
            marginLeft = parseDip(value, 10);
        } else if ("layout_marginRight".equals(name)) {
            marginRight = parseDip(value, 10);
        } else if ("text".equals(name)) {
            // A literal label is kept as written; only an unresolvable '@' reference falls back to
            // the default string.
            text = parseText(value, Res.string("ct_account_label_login_one_tap"));
        } else if ("textSize".equals(name)) {
            textSize = parseSp(value, 16);
        } else if ("textColor".equals(name)) {
            textColor = parseColor(value, Color.WHITE);
        }
    }
}
