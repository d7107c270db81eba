/*
 * Reads the privacy checkbox element (id ct_auth_privacy_checkbox): its size in dip and, from the
 * selector drawable in its button attribute, the resource names of the checked and unchecked
 * images. CmUiAssemble passes those names to the theme builder as image paths.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import com.mivaria.operate.support.Res;

final class CmPrivacyCheckBox extends CmAttr {

    public int width;
    public int height;
    public String imgUnchecked;
    public String imgChecked;

    @Override
    public boolean matchesId(int id) {
        return Res.id("ct_auth_privacy_checkbox") == id;
    }

    @Override
    public String toString() {
        return "PrivacyCheckBox{" +
                "width=" + width +
                ", height=" + height +
                ", imgUnchecked='" + imgUnchecked + '\'' +
                ", imgChecked='" + imgChecked + '\'' +
                '}';
    }

    @Override
    public void applyAttribute(String name, String value, int resourceId) {
        if ("layout_width".equals(name)) {
            width = parseDip(value, 14);
        } else if ("layout_height".equals(name)) {
            height = parseDip(value, 14);
        } else if ("button".equals(name)) {
            // resourceId is the selector's id; if reading it throws, CmUiCheckable falls back to
            // both default names.
            CmUiCheckable checkable = new CmUiCheckable();
            checkable.loadStates(resourceId, "ct_account_auth_privacy_uncheck", "ct_account_auth_privacy_checked");
            imgUnchecked = checkable.uncheckedImg;
            imgChecked = checkable.checkedImg;
        }
    }
}
