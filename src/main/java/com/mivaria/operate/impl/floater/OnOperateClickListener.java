/*
 * Callback with two no-argument click methods, primary and secondary.
 */
package com.mivaria.operate.impl.floater;

interface OnOperateClickListener {
    void onPrimaryClick();

    void onSecondaryClick();
}
