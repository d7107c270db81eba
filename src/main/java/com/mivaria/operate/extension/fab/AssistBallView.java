/*
 * Draws the ball icon and, depending on setLabel(), either a small gradient dot at its upper right
 * or a gradient text bubble beside it. Placement follows mode, which is compared against the EDGE_
 * constants, together with the offset and angle set by updateOffset(). onDraw rotates and
 * translates the canvas so the icon slides partly past that edge, and alpha fades the icon. All
 * sizes, colours, the icon and lazily built shaders sit in one Conf, which Builder fills with
 * density-scaled defaults and passes to the AssistScrollerView it creates.
 */
package com.mivaria.operate.extension.fab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

/**
 * 悬浮球展示视图.
 */
class AssistBallView extends View {

    public static final int EDGE_LEFT = 1;
    public static final int EDGE_RIGHT = 2;
    public static final int EDGE_TOP = 3;
    public static final int EDGE_BOTTOM = 4;

    public static final float ANGLE_NONE = 0f;
    public static final float COS_45 = 0.70710677F;

    public int mode;
    public int alpha;
    public boolean showText;
    public boolean showDot;

    public final Conf conf;
    public final Paint paint, dotPaint;
    public final Path path;

    public RectF outerRect, innerRect;
    public int lastOffset;

    public int angle;
    public float offset;
    public boolean idle;

    public AssistBallView(Context context, Conf conf) {
        super(context);
        this.mode = EDGE_LEFT;
        this.alpha = 255;
        this.lastOffset = 0;
        this.idle = true;
        this.conf = conf;
        this.dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        dotPaint.setTextAlign(Paint.Align.CENTER);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(conf.dimen.textSize);
        this.path = new Path();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * onMeasure also reads alpha to choose the width, so a change requests layout as well as a
     * redraw.
     */
    public void setDrawAlpha(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            requestLayout();
            invalidate();
        }
    }

    public int getSize() {
        return conf.dimen.height;
    }

    /**
     * In onDraw, idle only matters for a right-edge ball that shows text, so only that case needs
     * a redraw.
     */
    public void resetIdle() {
        this.idle = true;
        if (mode == EDGE_RIGHT && showText) {
            invalidate();
        }
    }

    public void refresh() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // r is half the ball height and scales every slide, so offset 1 moves the icon by half its
        // size. Example: height 110 px on the left edge with offset 0.5 rotates about (27.5, 55)
        // and shifts x by -27.5.
        final int size = conf.dimen.height;
        final int r = size / 2;

        // The canvas is saved only for the bubble, whose branch restores it to place the bubble
        // without the icon's rotation.
        if (showText) canvas.save();
        if (offset > 0) {
            if (mode == EDGE_TOP) {
                canvas.rotate(angle, r, r * (1 - offset));
                canvas.translate(0, -r * offset);
            } else if (mode == EDGE_LEFT) {
                canvas.rotate(angle, r * (1 - offset), r);
                canvas.translate(-r * offset, 0);
            } else if (mode == EDGE_RIGHT) {
                canvas.rotate(angle, r * (1 + offset), r);
                canvas.translate(r * offset, 0);
            } else {
                canvas.translate(0, r * offset);
            }
        } else if (!idle && mode == EDGE_RIGHT && showText) {
            canvas.translate(conf.dimen.slideDistance, 0);
        }

        Drawable iconDrawable = conf.res.icon;
        // Bounds and alpha are applied on every draw because setIconBitmap() may have replaced the
        // drawable.
        iconDrawable.setBounds(0, 0, size, size);
        iconDrawable.setAlpha(alpha);
        iconDrawable.draw(canvas);

        if (showDot) { // draw reddot.
            final int dotR = conf.dimen.dotRadius;
            // The dot centre comes from r and dotRadius alone. Example: height 110 and dotRadius 8
            // give x ≈ 84.8 and y ≈ 21.8, near the top-right corner, with a white disc of
            // outerRadius drawn under the gradient dot.
            float x = r - (r - dotR) * COS_45 + r + dotR;
            float y = r - (r - dotR) * COS_45;
            dotPaint.setColor(Color.WHITE);
            dotPaint.setShader(null);
            canvas.drawCircle(x, y, conf.dimen.outerRadius, dotPaint);
            // Because x and y depend only on fixed dimensions, the dot gradient is built on first
            // use and cached in Conf.
            if (conf.res.dotShader == null) {
                conf.res.dotShader = new LinearGradient(x - dotR, y, x + dotR, y, conf.res.gradientColors, conf.dimen.gradientStops, Shader.TileMode.CLAMP);
            }
            dotPaint.setShader(conf.res.dotShader);
            canvas.drawCircle(x, y, dotR, dotPaint);
        } else if (showText) { // draw text bubble.
            // Restoring drops the icon transform. Each branch below then applies its own bubble
            // translation and sets the local offset, which shadows the field of the same name.
            canvas.restore();

            int offset;
            final float textWidth = paint.measureText(conf.res.text);

            if (mode == EDGE_TOP) {
                canvas.translate(conf.dimen.edgeGap, -conf.dimen.edgeInset);

                offset = 0;
            } else if (mode == EDGE_LEFT) {
                canvas.translate(-r * this.offset + conf.dimen.edgeOffset, -conf.dimen.edgeGap);

                offset = 0;
            } else if (mode == EDGE_RIGHT) {
                // On the right edge the shift is slideDistance up to half way out; further out it
                // is minus half the border width, using integer division, so a 3 px border gives
                // -1. The translation pulls the bubble left of the icon by its text width plus
                // edgeGap. The local offset then becomes 0 for a non-negative slide, or
                // slideDistance otherwise.
                offset = this.offset <= 0.5 ? conf.dimen.slideDistance : -conf.dimen.borderWidth / 2;
                if (this.offset >= 0) {
                    canvas.translate(r * this.offset - textWidth - conf.dimen.edgeGap + offset, -conf.dimen.dotRadius);

                    offset = 0;
                } else {
                    canvas.translate(r * this.offset - textWidth - conf.dimen.edgeGap + offset, -conf.dimen.edgeGap);

                    offset = conf.dimen.slideDistance;
                }
            } else {
                canvas.translate(conf.dimen.edgeGap, r * this.offset - conf.dimen.dotRadius);

                offset = 0;
            }
            //draw round rect.
            float width = conf.dimen.textPadding + textWidth;
            final float left = r - conf.dimen.edgeGap, top = conf.dimen.textTop;
            int border = conf.dimen.borderWidth;

            // Rects are rebuilt on the first draw, after setLabel() nulls them, or when the shift
            // differs from lastOffset. The white outer rect extends borderWidth past the inner one
            // on every side, so the gradient drawn over it leaves a white outline.
            if (outerRect == null || offset != lastOffset) {
                outerRect = new RectF(left - border + offset, top - border, left + width + border + offset,
                        top + conf.dimen.bubbleHeight + border);
            }
            path.reset();
            // Radius pairs run top-left, top-right, bottom-right, bottom-left. The mirrored set
            // moves the square corner to the other bottom side for a right-edge ball.
            path.addRoundRect(outerRect, mode == EDGE_RIGHT ? conf.dimen.cornersMirrored : conf.dimen.cornersNormal, Path.Direction.CW);
            paint.setColor(Color.WHITE);
            paint.setShader(null);
            canvas.drawPath(path, paint);
            //draw gradient rect.
            if (innerRect == null || offset != lastOffset) {
                innerRect = new RectF(left + offset, top, left + width + offset, top + conf.dimen.bubbleHeight);
            }
            path.reset();
            path.addRoundRect(innerRect, mode == EDGE_RIGHT ? conf.dimen.cornersMirrored : conf.dimen.cornersNormal, Path.Direction.CW);
            // The gradient runs horizontally across innerRect, so it is rebuilt whenever the shift
            // moves the rect.
            if (conf.res.bubbleShader == null || offset != lastOffset) {
                conf.res.bubbleShader = new LinearGradient(innerRect.left, innerRect.top, innerRect.right, innerRect.top,
                        conf.res.gradientColors, conf.dimen.gradientStops, Shader.TileMode.CLAMP);
            }
            paint.setShader(conf.res.bubbleShader);
            canvas.drawPath(path, paint);
            //draw text content.
            paint.setColor(Color.WHITE);
            paint.setShader(null);
            // Text starts at x = r and is moved by the shift less edgeGap only when a shift
            // applies.
            canvas.drawText(conf.res.text, r + (offset == 0 ? 0 : offset - conf.dimen.edgeGap), conf.dimen.textBaseline, paint);

            // Stored so the next draw can tell whether the cached rects and shader still fit.
            lastOffset = offset;
        }
    }

    // widen to fit the text bubble, except while half-hidden at the right edge.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        // Example at density 2: 110 px square without a bubble, 152 px wide with one.
        if (!showText || (mode == EDGE_RIGHT && alpha == 178)) {
            width = conf.dimen.height;
        } else {
            width = conf.dimen.width;
        }
        setMeasuredDimension(width, conf.dimen.height);
    }

    public void updateOffset(int angle, float offset) {
        // Any angle other than 360 clears idle even when the offset is unchanged. The angle is
        // stored only when the offset changes, and a negative offset is stored without a redraw.
        if (angle != 360) {
            idle = false;
        }
        if (offset == this.offset) {
            return;
        }
        this.offset = offset;
        if (angle != this.angle) {
            this.angle = angle;
        }
        if (offset >= 0) {
            invalidate();
        }
    }

    /**
     * Passing true clears both the dot and the bubble and sets the provider flag, without a
     * relayout. Passing false shows the dot for empty text or the bubble for other text, clears
     * the flag, and drops the cached rects so they are sized to the new text.
     */
    public void setLabel(boolean showDot, String text) {
        if (showDot) {
            this.showText = false;
            this.showDot = false;
            RedDotProvider.getInstance().setRequested(true);
        } else {
            if (TextUtils.isEmpty(text)) {
                this.showDot = true;
                this.showText = false;
            } else {
                this.showText = true;
                this.showDot = false;
                conf.res.text = text;
            }
            RedDotProvider.getInstance().setRequested(false);

            innerRect = null;
            outerRect = null;
            requestLayout();
            invalidate();
        }
    }

    public void setIconBitmap(Bitmap bitmap) {
        // The new drawable gets its bounds and alpha in the next onDraw.
        conf.res.icon = new BitmapDrawable(getResources(), bitmap);
        invalidate();
    }

    /**
     * One Conf is shared by the builder and every view it creates; onDraw writes cached shaders
     * back into it, and setLabel() writes the text.
     */
    public static class Conf { // include res & dimens.

        public class Dimen {
            public int width;
            public int height;
            public int textSize;
            public int textBaseline;
            public int dotRadius;
            public int outerRadius;
            public int borderWidth;
            public int textPadding;
            public int bubbleHeight;
            public int textTop;
            public int edgeGap;
            public int edgeOffset;
            public int edgeInset;

            public int slideDistance;

            public float[] cornersNormal;
            public float[] cornersMirrored;
            public float[] gradientStops;
        }

        public class Res {

            public Drawable icon;
            public String text;

            public LinearGradient dotShader;
            public LinearGradient bubbleShader;
            public int[] gradientColors;
        }

        public final Dimen dimen;
        public final Res res;

        public Conf() {
            this.dimen = new Dimen();
            this.res = new Res();
        }
    }


    /**
     * Builds the ball view and its configuration.
     */
    public static class Builder {

        public final Context context;
        public final Conf conf;

        /**
         * @param context host context.
         */
        private Builder(Context context) {
            this.context = context;
            this.conf = new Conf();
            applyDefaults();
        }

        public final void applyDefaults() {
            // density and sp are the pixel sizes of 1 dp and 1 sp, so each size below is its dp or
            // sp value times the factor, truncated. At density 2, a height of 55 dp is 110 px and
            // an outerRadius of 5.5 dp is 11 px.
            float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
            float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, context.getResources().getDisplayMetrics());


            conf.dimen.width = (int) (76 * density);
            conf.dimen.height = (int) (55 * density);
            conf.dimen.textSize = (int) (8 * sp);
            conf.dimen.dotRadius = (int) (4 * density);
            conf.dimen.outerRadius = (int) (5.5 * density);
            conf.dimen.borderWidth = (int) (1.5 * density);
            conf.dimen.textBaseline = (int) (19 * density);
            conf.dimen.textPadding = (int) (9 * density);
            conf.dimen.bubbleHeight = (int) (12 * density);
            conf.dimen.edgeGap = (int) (5 * density);
            conf.dimen.edgeInset = (int) (1 * density);
            conf.dimen.edgeOffset = (int) (6.5 * density);
            conf.dimen.textTop = (int) (10 * density);
            conf.res.icon = com.mivaria.operate.support.Res.getDrawable(com.mivaria.operate.support.Res.drawable("thee_ope_pop_logo_normal"));

            int startColor = com.mivaria.operate.support.Res.getColor(com.mivaria.operate.support.Res.color("thee_ope_color_fab_fe4e5a"));
            int endColor = com.mivaria.operate.support.Res.getColor(com.mivaria.operate.support.Res.color("thee_ope_color_fab_ff8e4f"));
            conf.res.gradientColors = new int[]{startColor, endColor};
            conf.dimen.slideDistance = (int) (16 * density);

            int normalRadius = (int) (8 * density);
            int mirrorRadius = (int) (7 * density);
            // At density 2 the two radii are 16 px and 14 px; the final pair of 0 gives a square
            // bottom-left corner.
            conf.dimen.cornersNormal = new float[]{normalRadius, normalRadius, mirrorRadius, mirrorRadius,
                    mirrorRadius, mirrorRadius, 0, 0};
            conf.dimen.cornersMirrored = new float[]{mirrorRadius, mirrorRadius, normalRadius, normalRadius,
                    0, 0, mirrorRadius, mirrorRadius};
            // Stops 0 and 1 place the two colours at the gradient's ends.
            conf.dimen.gradientStops = new float[]{0, 1};
        }

        public AssistScrollerView createScroller() {
            return new AssistScrollerView(context, conf);
        }
    }
}
