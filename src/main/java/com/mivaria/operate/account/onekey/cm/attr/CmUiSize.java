/*
 * Converts between pixels and dp or sp using the current display metrics from Res.resource(). The
 * float versions round to nearest by adding HALF before the cast. The int versions go through
 * TypedValue.applyDimension and truncate.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.mivaria.operate.support.Res;

class CmUiSize {

    public static int dpToPx(float dp) {
        final Resources resources = Res.resource();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        // For example, 10 dp at density 2.75 gives 27.5 + 0.5, cast to 28, where dipIntToPx(10)
        // gives 27.
        return (int) (dp * dm.density + HALF);
    }

    public static int pxToDp(float px) {
        final Resources resources = Res.resource();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        return (int) (px / dm.density + HALF);
    }

    public static int pxToSp(float px) {
        final Resources resources = Res.resource();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        // scaledDensity includes the user's font scale, so the same px gives a smaller sp value
        // when larger fonts are set.
        return (int) (px / dm.scaledDensity + HALF);
    }

    public static int spToPx(float sp) {
        final Resources resources = Res.resource();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        return (int)(sp * dm.scaledDensity + HALF);
    }

    public static int dipIntToPx(int dp) {
        final Resources resources = Res.resource();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
    }

    public static int spIntToPx(int sp) {
        final Resources resources = Res.resource();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, dm);
    }

    private static final float HALF = 0.5f;
}
