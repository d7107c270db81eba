/*
 * Shows one draggable, numbered circle that marks where a recorded click lands, and keeps the
 * matching TouchEvent in step with where the circle sits. The constructor sizes and colours the
 * paints from the clicker's Scheme, and it follows the game content view's size through a
 * layout-change listener. The touch listener feeds a GestureDetector, drags the view within the
 * content bounds, and on release writes the circle centre into the TouchEvent whose seqId equals
 * this view's id, as a fraction of content size. A long press from a real touch opens the settings
 * dialog. placeCircle sets the first position and may add a new TouchEvent.
 */
package com.mivaria.operate.impl.clicker.click;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.clicker.SimulateEvent;
import com.mivaria.operate.impl.clicker.TouchEvent;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.support.Res;

import java.util.List;

class ClickCircleView extends View implements View.OnLayoutChangeListener {

    /**
     * Static, so it is shared by every circle: once one long press sets it, no circle opens
     * another dialog while it stays true; this class only ever sets it to true.
     */
    public static boolean dialogShown;
    public int number = 0;
    /**
     * Set by a long press and cleared by any move; while true, a release does not write the circle
     * position back to its TouchEvent.
     */
    public boolean longPressed;
    public int outerRadius; // 外圆半径
    public int innerRadius; // 内圆半径
    /**
     * Raw screen coordinates at ACTION_DOWN, compared on each move to decide whether the finger
     * has moved.
     */
    public float downRawX, downRawY;
    /**
     * Finger distance from the view centre at ACTION_DOWN, so a drag keeps the grab point under
     * the finger instead of snapping the centre to it.
     */
    public float offsetX, offsetY;
    public boolean dragging = false; // 拖动标志
    /**
     * Set only in onDraw, so it stays 0 until the first draw; it serves as the half size on both
     * axes, which treats the view as square.
     */
    public int halfWidth;

    public final Paint circlePaint, outerPaint, textPaint, smallTextPaint;
    /**
     * Receives every touch from onTouch before the drag logic, so the long-press timer sees the
     * full gesture.
     */
    public final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            if (dragging) {
                return;
            }
            // Events that carry SimulateEvent.metaState are injected by the clicker, so replayed
            // taps never open the dialog.
            if (e.getMetaState() != SimulateEvent.metaState && !dialogShown) {
                dialogShown = true;
                // 弹出设置dialog
                new SetContactDialog(DLLImplApk.singleton().getProvider().gameActivity(),
                        new AbsDialog.Builder(), number).show();
                longPressed = true;
                applyColors(true);
            }
            super.onLongPress(e);
        }
    });

    /**
     * Subtracted together with outerRadius in placeCircle when turning a centre point into the
     * view's top-left corner.
     */
    public final int margin = Res.dip2px(5);
    /**
     * Starts from the provider's content size and is replaced on each layout of the content view;
     * it bounds drags and divides positions into fractions.
     */
    public int contentWidth;
    public int contentHeight;
    public final View contentView;

    /**
     * initTouchListener can run before the paints exist because the listener only reads them once
     * touches arrive.
     */
    public ClickCircleView(Context context) {
        super(context);
        initTouchListener();
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);

        outerPaint = new Paint();
        outerPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        smallTextPaint = new Paint();
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setTextAlign(Paint.Align.CENTER);

        // Same sizing as refreshStyle: text sizes in sp and radii in dp, all taken from the
        // current Scheme.
        Scheme scheme = GameTool.getInstance().getClicker().getEventProvider().getScheme();
        textPaint.setTextSize(spToPx(scheme.textSize));
        smallTextPaint.setTextSize(spToPx(scheme.largeTextSize));
        innerRadius = DLLRes.dip2px((float) scheme.spotRadius);
        outerRadius = DLLRes.dip2px(scheme.spotOutRadius);

        applyColors(false);
        Pair<Integer, Integer> pair = DLLImplApk.singleton().getProvider().getContentSize();
        contentWidth = pair.first;
        contentHeight = pair.second;
        contentView = DLLImplApk.singleton().getProvider().gameActivity().findViewById(android.R.id.content);
        // The listener is added here and again on attach (after a removal), so only one
        // registration stays active.
        contentView.addOnLayoutChangeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps the listener from being registered twice when the constructor's
        // registration is still in place.
        contentView.removeOnLayoutChangeListener(this);
        contentView.addOnLayoutChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistered on detach so the content view stops updating a circle that is off screen.
        contentView.removeOnLayoutChangeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        halfWidth = getWidth() / 2;

        // The baseline is centred by textY = centerY + height/2 - bottom; for top -40, bottom 10
        // and centerY 50 it gives 65, so the glyph box spans 25 to 75 around 50.
        float textHeight = textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top;
        // 绘制外圆
        canvas.drawCircle(centerX, centerY, outerRadius, outerPaint);

        // 绘制内圆
        canvas.drawCircle(centerX, centerY, innerRadius, circlePaint);

        // 绘制文字
        float textY = centerY + (textHeight / 2) - textPaint.getFontMetrics().bottom;
        canvas.drawText(String.valueOf(number), centerX, textY, textPaint);
        // For three or more digits, both circles are painted again over the first text and the
        // number is drawn once more with smallTextPaint, whose size comes from
        // scheme.largeTextSize.
        if (String.valueOf(number).length() > 2) {
            float smallTextHeight = smallTextPaint.getFontMetrics().bottom - smallTextPaint.getFontMetrics().top;
            float smallTextY = centerY + (smallTextHeight / 2) - smallTextPaint.getFontMetrics().bottom;
            // 绘制外圆
            canvas.drawCircle(centerX, centerY, outerRadius, outerPaint);

            // 绘制内圆
            canvas.drawCircle(centerX, centerY, innerRadius, circlePaint);

            canvas.drawText(String.valueOf(number), centerX, smallTextY, smallTextPaint);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Tracks the content view's current size so drag limits and stored fractions follow layout
        // changes.
        contentWidth = right - left;
        contentHeight = bottom - top;
    }

    /**
     * Applies a changed Scheme to an existing circle; ClickPositionLayout.updateSize calls it
     * after resizing the view.
     */
    public void refreshStyle() {
        Scheme scheme = GameTool.getInstance().getClicker().getEventProvider().getScheme();
        textPaint.setTextSize(spToPx(scheme.textSize));
        smallTextPaint.setTextSize(spToPx(scheme.largeTextSize));
        innerRadius = DLLRes.dip2px((float) scheme.spotRadius);
        outerRadius = DLLRes.dip2px(scheme.spotOutRadius);
        invalidate();
    }

    public final void initTouchListener() {
        setOnTouchListener(new OnTouchListener() {
            // Negative, so the clamp below lets the view pass each content edge by 5dp: with 15px
            // slop, width 1080 and a 150px view, x ranges from -15 to 945.
            private final int slop = -DLLRes.dip2px(5);

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Until the floating control reports finished, touches go unhandled and the
                // gesture detector is not fed.
                if (!FloatingControlClick.isFinished()) {
                    return false;
                }

                gestureDetector.onTouchEvent(event);
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                // The mask removes the pointer index, so secondary-pointer actions compare against
                // the plain constants.
                int action = event.getAction() & MotionEvent.ACTION_MASK;

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        downRawX = rawX;
                        downRawY = rawY;
                        offsetX = rawX - (getX() + halfWidth);
                        offsetY = rawY - (getY() + halfWidth);
                        // The clicker is told about every press before any drag starts.
                        GameTool.getInstance().getClicker().onCircleTouchDown();
                        dragging = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // New top-left that keeps the finger at the same offset from the centre it
                        // had at ACTION_DOWN.
                        float newX = rawX - offsetX - halfWidth;
                        float newY = rawY - offsetY - halfWidth;

                        float moveX = Math.abs(rawX - downRawX);
                        float moveY = Math.abs(rawY - downRawY);

                        // Any nonzero movement counts as a drag, which also stops onLongPress from
                        // opening the dialog.
                        if (moveX > 0 || moveY > 0) {
                            dragging = true; // 只要手指出现微动就标记拖动状态
                        }

                        newX = Math.max(slop, Math.min(newX, contentWidth - getWidth() - slop));
                        newY = Math.max(slop, Math.min(newY, contentHeight - getHeight() - slop));

                        setX(newX);
                        setY(newY);
                        // Moving cancels a long-press state, so the release that follows saves the
                        // new position.
                        longPressed = false;
                        GameTool.getInstance().getClicker().setModified(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // The stored point is the view centre as a fraction of content size: getX
                        // 400, halfWidth 75 and width 1080 give 475/1080 ≈ 0.44; the action stored
                        // is UP or CANCEL.
                        if (!longPressed) {
                            int id = getId();
                            int pos = 0;
                            for (TouchEvent event1 : getTouchEvents()) {
                                pos++;
                                if (event1.seqId == id) {
                                    event1.touchX = (getX() + halfWidth) / contentWidth;
                                    event1.touchY = (getY() + halfWidth) / contentHeight;
                                    event1.action = action;
                                    break;
                                }
                            }
                            // pos - 1 is the index where the loop stopped, which is the matching
                            // event, or the last event when no seqId matched.
                            boolean good = pos > 0;
                            getTouchEvents().get(good ? pos - 1 : pos).isSelected = true;
                        }
                        break;
                }
                // Injected events are left unconsumed so they continue past this view, while real
                // touches are consumed here.
                if (event.getMetaState() == SimulateEvent.metaState) {
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Converts with DLLRes display metrics and truncates the result to whole pixels.
     */
    public final int spToPx(int sp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sp,
                DLLRes.resource().getDisplayMetrics()
        );
    }

    /**
     * Returns the provider's own event list, so placeCircle's add changes the list the provider
     * holds.
     */
    public final List<TouchEvent> getTouchEvents() {
        return GameTool.getInstance().getClicker().getEventProvider().getEvents();
    }

    /**
     * x and y are the circle centre in pixels; index is read only for existing events, and
     * shouldStop only then.
     */
    public void placeCircle(float x, float y, boolean isNew, int index, boolean shouldStop) {
        // 设置位置
        setX(x - outerRadius - margin);
        setY(y - outerRadius - margin);
        if (isNew) {
            int id = getId();
            // A new event stores the centre as a fraction of the provider's screen size, starts
            // with ACTION_CANCEL and is linked by this view's id.
            getTouchEvents().add(new TouchEvent(x / GameTool.getInstance().getClicker().getEventProvider().getScreenWidth(),
                    y / GameTool.getInstance().getClicker().getEventProvider().getScreenHeight(),
                    MotionEvent.ACTION_CANCEL, id));
            applyColors(true);
            // After 100 ms, if at least two events exist, the clicker plays the scheme at the
            // second-to-last index, the one before the new event.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (getTouchEvents().size() >= 2) {
                    GameTool.getInstance().getClicker().playSchemeAt(getTouchEvents().size() - 2, false);
                }
            }, 100);
        } else {
            // An existing circle takes the event's seqId as its view id so that onTouch can find
            // that event again.
            setId(getTouchEvents().get(index).seqId);
            // Skipped while the clicker reports busy; otherwise the last index is played after 100
            // ms with the flag set to true.
            if (shouldStop && !GameTool.getInstance().getClicker().isBusy()) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> GameTool.getInstance().getClicker().playSchemeAt(getTouchEvents().size() - 1, true), 100);
            }
        }
    }

    /**
     * isClick selects the pressed palette for both circles and both text paints, then redraws.
     */
    public void applyColors(boolean isClick) {
        outerPaint.setColor(DLLRes.getColor(Res.color(isClick ? "thee_ope_clicker_view_circle_press_out_color" : "thee_ope_clicker_view_circle_out_color")));
        circlePaint.setColor(DLLRes.getColor(Res.color(isClick ? "thee_ope_impl_color_primary" : "thee_ope_clicker_view_circle_color")));
        textPaint.setColor(DLLRes.getColor(isClick ? Res.color("thee_ope_impl_color_ffffff") : Res.color("thee_ope_clicker_view_text_color")));
        smallTextPaint.setColor(DLLRes.getColor(isClick ? Res.color("thee_ope_impl_color_ffffff") : Res.color("thee_ope_clicker_view_text_color")));
        invalidate();
    }

    public void setNumber(int i) {
        this.number = i;
        invalidate();
    }
}
