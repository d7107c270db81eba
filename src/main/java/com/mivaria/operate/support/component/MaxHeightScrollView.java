package com.mivaria.operate.support.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that never grows taller than a maximum height. Shorter content keeps its own height;
 * longer content is clipped to the maximum and scrolls. A maximum of 0 or less means no limit.
 */
public class MaxHeightScrollView extends ScrollView {

    /**
     * Writing the field directly skips requestLayout. setMaxHeightIntValue also requests a new
     * layout.
     */
    public int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param maxHeight the limit in pixels
     */
    public void setMaxHeightIntValue(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            int size = MeasureSpec.getSize(heightMeasureSpec);
            // A tighter limit from the parent wins over our own.
            int limit = mode == MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(size, maxHeight);
            // An exact height from the parent stays exact but is capped at the maximum. Otherwise
            // AT_MOST lets shorter content keep its height. For example, AT_MOST 800 with
            // maxHeight 500 becomes AT_MOST 500.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(limit,
                    mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
