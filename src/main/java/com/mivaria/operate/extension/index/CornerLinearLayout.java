/*
 * A LinearLayout that clips itself to a rounded rectangle. The corner radius depends on the game's
 * orientation option, which is read once at construction: 12dp in portrait and 4dp in landscape.
 * In portrait the outline matches the view's width and extends one radius below the bottom, so
 * only the top corners appear rounded. In landscape it also extends one radius past the left edge,
 * leaving only the top-right corner rounded. The last measured size is cached in two public
 * fields.
 */
package com.mivaria.operate.extension.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.Res;

public class CornerLinearLayout extends LinearLayout {

    /**
     * Holds four x/y radius pairs in the order top-left, top-right, bottom-right, bottom-left, as
     * filled by setCornerRadii. The outline built in onDraw does not read this array.
     */
    public final float[] corners = new float[8];

    public final boolean portrait;

    public final int cornerRadius;

    public int measuredWidth;

    public int measuredHeight;

    public boolean outlineDisabled;

    public CornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        portrait = TheeOperate.getOptions().isPortrait();
        // Converts dp to pixels. For example, at a density of 2.0, 12dp becomes 24px. The int cast
        // drops any fraction.
        cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, portrait ? 12f : 4f, Res.resource().getDisplayMetrics());
        setCornerRadii(portrait ? cornerRadius : 0, cornerRadius, 0, 0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // 只保留顶部圆角，横屏时只保留右上角
        if(!outlineDisabled) {
            // A new provider is installed and clipping is re-enabled on every draw, unless
            // outlineDisabled is set.
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // Corners pushed outside the view by -cornerRadius or by +cornerRadius in
                    // height fall beyond the visible area, so only the remaining corners are
                    // clipped round.
                    outline.setRoundRect(portrait ? 0 : -cornerRadius, 0, view.getWidth(), view.getHeight() + cornerRadius, cornerRadius);
                }
            });
            setClipToOutline(true);
        }
        super.onDraw(canvas);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }

    /**
     * Each radius is written to both the x and the y slot of its corner pair.
     */
    public final void setCornerRadii(float lt, float rt, float rb, float lb) {
        corners[0] = lt;
        corners[1] = lt;
        corners[2] = rt;
        corners[3] = rt;
        corners[4] = 0;
        corners[5] = 0;
        corners[6] = lb;
        corners[7] = lb;
    }

    /**
     * The flag takes effect on the next onDraw. A provider and clipping already applied stay in
     * place.
     */
    public void setOutlineDisabled(boolean outlineDisabled) {
        this.outlineDisabled = outlineDisabled;
    }
}
