package com.mivaria.operate.support.component.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

/**
 * Puts a spinning arc into an ImageView as an indeterminate circular progress indicator.
 */
public class CircleProgressController {

    /**
     * Stroke width as a fraction of the indicator's diameter, by style: 0 normal, 1 bold, 2 thin
     * (for small indicators such as the account bubble).
     */
    static final float[] STROKE_RATIOS = {0.08f, 0.12f, 0.06f};

    /**
     * Installs a new running indicator in the view, replacing any earlier one. Nothing happens for
     * a null view; an unknown style falls back to style 0.
     */
    public static CircleDrawable apply(ImageView imageView, int color, int style) {
        if (imageView == null) {
            return null;
        }
        Drawable old = imageView.getDrawable();
        // Stops the old drawable's frame loop before it is replaced.
        if (old instanceof CircleDrawable) {
            ((CircleDrawable) old).stop();
        }
        float ratio = style >= 0 && style < STROKE_RATIOS.length ? STROKE_RATIOS[style] : STROKE_RATIOS[0];
        CircleDrawable drawable = new CircleDrawable(color, ratio);
        imageView.setImageDrawable(drawable);
        // Started after setImageDrawable, because scheduleSelf reaches the view through the
        // callback that the ImageView sets.
        drawable.start();
        return drawable;
    }

    public static class CircleDrawable extends Drawable implements Animatable, Runnable {

        static final long FRAME_MS = 16;
        /** One full turn of the arc's start angle. */
        static final long TURN_MS = 1000;
        /** One grow-and-shrink cycle of the arc's length. */
        static final long SWEEP_MS = 1500;

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF oval = new RectF();
        final float strokeRatio;
        long startedAt;
        boolean running;

        public CircleDrawable(int color, float strokeRatio) {
            this.strokeRatio = strokeRatio;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Uses the shorter side, so the circle fits and stays centred in non-square bounds.
            // Empty bounds draw nothing.
            float size = Math.min(b.width(), b.height());
            if (size <= 0) {
                return;
            }
            // The stroke is at least 1 px. For example, 100 px with ratio 0.08 gives an 8 px
            // stroke.
            float stroke = Math.max(1f, size * strokeRatio);
            paint.setStrokeWidth(stroke);
            // Inset by half the stroke so it stays inside the bounds. Size 100 with stroke 8 gives
            // half 46: an oval 92 wide, plus 4 px of stroke on each side.
            float half = (size - stroke) / 2f;
            oval.set(b.exactCenterX() - half, b.exactCenterY() - half, b.exactCenterX() + half, b.exactCenterY() + half);
            // When stopped, it draws a still 20-degree arc at the top.
            long elapsed = running ? SystemClock.uptimeMillis() - startedAt : 0;
            // -90 starts the turn at twelve o'clock. At 250 ms the start angle is 0, at three
            // o'clock.
            float startAngle = 360f * (elapsed % TURN_MS) / TURN_MS - 90f;
            // At 375 ms the phase is 0.25, so the sweep is 20 + 270 * 0.5 = 155 degrees.
            float phase = (float) (elapsed % SWEEP_MS) / SWEEP_MS;
            // Grows from 20 to 290 degrees in the first half of the cycle and shrinks back.
            float sweep = 20f + 270f * (phase < 0.5f ? phase * 2f : (1f - phase) * 2f);
            canvas.drawArc(oval, startAngle, sweep, false, paint);
        }

        @Override
        public void start() {
            // A second start keeps the first start time, so the arc does not jump.
            if (running) {
                return;
            }
            running = true;
            startedAt = SystemClock.uptimeMillis();
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
            invalidateSelf();
        }

        @Override
        public void stop() {
            running = false;
            unscheduleSelf(this);
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            if (running) {
                invalidateSelf();
                // Redraws about every 16 ms until stop() clears running and drops the pending
                // frame.
                scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Only the arc is painted; the rest of the bounds stays see-through.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
