/*
 * A full-size transparent FrameLayout that holds one ClickCircleView and passes its number, size
 * and colour changes through to it. The circle is a square whose side is three times the scheme
 * spotRadius in dp. Touches that land more than 120dp outside the circle's hit box are
 * intercepted, so only touches near the circle reach it.
 */
package com.mivaria.operate.impl.clicker.click;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.support.DLLRes;

class ClickPositionLayout extends FrameLayout {
    public int number;
    public ClickCircleView circleView;
    /**
     * Margin in pixels that widens the circle's hit rect on every side in isTouchInside.
     */
    public final int slop = DLLRes.dip2px(120);

    public ClickPositionLayout(Context context, int number) {
        super(context);
        this.number = number;
        init();
    }

    public final void init() {
        setBackgroundColor(DLLRes.getColor(android.R.color.transparent));
        circleView = new ClickCircleView(getContext());
        circleView.setId(View.generateViewId());
        circleView.setNumber(number);
        // Side length, not radius: a spotRadius of 20 gives a 60dp square.
        int radius = DLLRes.dip2px((float) (GameTool.getInstance().getClicker().getEventProvider().getScheme().spotRadius * 3.0));
        LayoutParams params = new LayoutParams(radius, radius);
        params.height = radius;
        params.width = radius;
        params.gravity = Gravity.LEFT;
        circleView.setLayoutParams(params);
        addView(circleView);
    }

    public void setNumber(int number) {
        this.number = number;
        circleView.setNumber(number);
    }

    public void updateSize() {
        int radius = DLLRes.dip2px((float) (GameTool.getInstance().getClicker().getEventProvider().getScheme().spotRadius * 3.0));
        circleView.getLayoutParams().width = radius;
        circleView.getLayoutParams().height = radius;
        // Setting the params again makes the resized circle lay out, and refreshStyle then matches
        // its paints to the same Scheme.
        circleView.setLayoutParams(circleView.getLayoutParams());
        circleView.refreshStyle();
    }

    public final boolean isTouchInside(View view, int x, int y) {
        Rect rect = new Rect();
        view.getHitRect(rect); // 获取 view 的边界在父布局坐标系下的位置
        // A negative inset grows the rect by slop on each side.
        rect.inset(-slop, -slop); // 扩张边界
        return rect.contains(x, y);// 判断触摸点是否在扩展后的边界内
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        // Returning true takes the gesture away from the circle, so far-off touches never start a
        // drag.
        if (!isTouchInside(circleView, x, y)) {
            return true; // 触摸点在扩展区域外时拦截
        }
        return false;
    }

    public void placeCircle(float x, float y, boolean isNew, int index, boolean shouldStop) {
        circleView.placeCircle(x, y, isNew, index, shouldStop);
    }

    public void applyColors(boolean isClick) {
        circleView.applyColors(isClick);
    }
}
