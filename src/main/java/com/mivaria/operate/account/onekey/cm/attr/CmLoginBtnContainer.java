/*
 * Holds the height, margins and background of the login button container (id ct_account_login_btn)
 * read from the auth layout; marginTop is rewritten as an offset from the top of the screen.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import com.mivaria.operate.support.Res;

class CmLoginBtnContainer extends CmAttr {

    public int height;
    public int marginTop;
    public int marginLeft;
    public int marginRight;
    public String background;

    @Override
    public boolean matchesId(int id) {
        return Res.id("ct_account_login_btn") == id;
    }

    @Override
    public String toString() {
        return "$classname{" +
                "height=" + height +
                ", marginTop=" + marginTop +
                ", marginLeft=" + marginLeft +
                ", marginRight=" + marginRight +
                ", background='" + background + '\'' + "}";
    }

    @Override
    public void applyAttribute(String name, String value, int resourceId) {
        if ("layout_height".equals(name)) {
            height = parseDip(value, 42);
        } else if ("background".equals(name)) {
            // Uses the attribute's resource id rather than its text, so a literal color gives id 0
            // and the default drawable name.
            background = getResourceName(resourceId, "ct_account_auth_login_btn_selector");
        } else if ("layout_marginTop".equals(name)) {
            int marginTopDefault = Res.getDimen(Res.dimen("ct_margin_top_app_logo"));
            marginTopDefault = CmAttr.parseDip(value, marginTopDefault);
            // Trace: value '20.0dip' with screenHeightDp 800 gives 20 + 200 + 48 = 268.
            marginTopDefault += screenHeightDp >> 2;// /4
            marginTop = marginTopDefault + 48;
        } else if ("layout_marginLeft".equals(name)) {
            marginLeft = parseDip(value, 20);
        } else if ("layout_marginRight".equals(name)) {
            marginRight = parseDip(value, 20);
        }

        // Runs after every attribute, and a matched element always carries its id attribute, so
        // marginTop is never 0 once an element is read; with screenHeightDp 800 the fallback is
        // 200 + 84 = 284.
        if (marginTop == 0) {
            marginTop = (screenHeightDp >> 2) + 42 + 42;
        }
    }
}
