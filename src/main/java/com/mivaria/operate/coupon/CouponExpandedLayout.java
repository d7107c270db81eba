/*
 * A LinearLayout that limits its measured height to maxHeight. On the first measure, if
 * setMaxHeight has not already set a value, the limit is loaded from a dimension resource.
 */
package com.mivaria.operate.coupon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.mivaria.operate.support.Res;

public class CouponExpandedLayout extends LinearLayout {
    public int maxHeight = 0;

    public CouponExpandedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Caps the measured height at maxHeight, which defaults to the finite dialog height.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int specSize = MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeight == 0) {
            // In the layout editor the dimension is read through getResources directly instead of
            // Res.
            maxHeight = isInEditMode() ? getResources().getDimensionPixelOffset(Res.dimen("thee_dialog_finite_height")) : Res.getDimen(Res.dimen("thee_dialog_finite_height"));
        }
        // If the parent offers more than maxHeight, say 900px against a 600px cap, the spec
        // becomes AT_MOST 600. Smaller offers pass through with their original mode.
        heightMeasureSpec = specSize > maxHeight ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * id must be a dimension resource id, which is converted to whole pixels. A dimension of 0
     * makes the next measure reload the default.
     */
    public void setMaxHeight(int id) {
        maxHeight = getResources().getDimensionPixelOffset(id);
    }
}
