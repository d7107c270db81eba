/*
 * Holds the drawable id for the loading icon, taken from the src attribute of the
 * ct_account_login_loading element, with a default drawable as fallback.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import com.mivaria.operate.support.Res;

class CmProgressImage extends CmAttr {

    public int srcResId;

    @Override
    public boolean matchesId(int id) {
        return Res.id("ct_account_login_loading") == id;
    }

    @Override
    public void applyAttribute(String name, String value, int resourceId) {
        if ("src".equals(name)) {
            srcResId = resourceId;
        }

        // check default value
        if (srcResId == 0) {
            srcResId = Res.drawable("ct_account_login_loading_icon");
        }
    }
}
