/*
 * Keeps the numbered click layouts in the activity's content view, one per recorded click, along
 * with the floating control. start shows the control once per run and asks addLayouts either to
 * rebuild circles from saved events or to place one new circle on a grid. nextNumber holds the
 * label for the next layout; removeLayout relabels the layouts after a removed one, and removeAll
 * clears everything and ends the run. Most other methods look up layouts by position in the
 * layouts list.
 */
package com.mivaria.operate.impl.clicker.click;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.EventClickerProvider;
import com.mivaria.operate.impl.clicker.TouchEvent;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;

public class ContinuousClick {
    public boolean visible;
    /**
     * Static: set when a layout is added and cleared by removeAll; start uses it to show the
     * control and create the list only at the beginning of a run.
     */
    public static boolean running;
    public boolean guided;
    public FloatingControlClick floatingControl;
    public ArrayList<ClickPositionLayout> layouts;
    /**
     * The number the next added layout will show; it goes up on each add, down on each
     * removeLayout, and back to 1 on removeAll.
     */
    public int nextNumber = 1;

    public static boolean isRunning() {
        return running;
    }

    public void showLayout(int position) {
        // Positions past the end are ignored, while negative ones are not checked.
        if (position >= layouts.size()) {
            return;
        }
        layouts.get(position).setVisibility(View.VISIBLE);
    }

    public void hideAll() {
        try {
            for (int i = 0; i < layouts.size(); i++) {
                layouts.get(i).setVisibility(View.GONE);
            }
            visible = false;
        } catch (Throwable t) {
            AlLog.e(t, "this is a clicker goneView exception: %s", t.getMessage());
        }
    }

    public boolean isControlShown() {
        return floatingControl == null ? false : floatingControl.isOperating();
    }

    public void showAll() {
        // Runs only when visible is false and leaves visible unchanged.
        if (!visible) {
            for (int i = 0; i < layouts.size(); i++) {
                layouts.get(i).setVisibility(View.VISIBLE);
            }
        }
    }

    public void resetControl() {
        floatingControl.resetState();
    }

    public void updateAllSizes() {
        for (int i = 0; i < layouts.size(); i++) {
            layouts.get(i).updateSize();
        }
    }

    public void start(Activity activity, boolean prepare, boolean guided) {
        if (floatingControl == null) {
            floatingControl = new FloatingControlClick();
        }
        // Later calls during a run keep the existing control and list and only add layouts.
        if (!running) {
            // 第一次启动时再弹出控制
            floatingControl.show(activity, prepare);
            layouts = new ArrayList<>();
        }
        this.guided = guided;
        // Layouts are added only if the guide flag is already false or prepare is set; a prepare
        // run then clears the flag so later starts add circles.
        if (!SdkPreference.get("KEY_CLICK_GUIDE_VIEW", true) || prepare) {
            // guided also counts as prepare here, so guided starts rebuild saved events when any
            // exist.
            addLayouts(activity, prepare || guided);
        }
        if (prepare && SdkPreference.get("KEY_CLICK_GUIDE_VIEW", true)) {
            SdkPreference.set("KEY_CLICK_GUIDE_VIEW", false);
        }
    }

    public void removeAll(Activity activity, boolean prepare) {
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        try {
            // 批量移除视图
            for (int i = 0; i < layouts.size(); i++) {
                rootView.removeView(layouts.get(i));
            }
            // Runs after all views are removed; if a removal throws, the list, flag, control and
            // numbering are left as they were and the error is logged.
            layouts.clear();
            running = false;
            floatingControl.dismissViews(prepare);
            nextNumber = 1;
        } catch (Throwable t) {
            AlLog.e(t, "this is a clicker removeView exception: %s", t.getMessage());
        }
    }

    public void hideLayout(int position) {
        if (position >= layouts.size()) {
            return;
        }
        layouts.get(position).setVisibility(View.GONE);
    }

    public void hideControl() {
        if (floatingControl != null) {
            floatingControl.enterEditMode();
        }
    }

    public void updateControl(boolean isBindingStartTime, String startTime, boolean isInstantClick, int count, int timeRemaining) {
        floatingControl.updateCountdown(isBindingStartTime, startTime, isInstantClick, count, timeRemaining);
    }

    public void removeLayout(Activity activity, int position) {
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        try {
            rootView.removeView(layouts.get(position));
            layouts.remove(position);
            // Layouts after the removed one are relabelled by index + 1; removing position 1 from
            // labels 1,2,3,4 leaves 1,2,3. The counter rises inside the setNumber call.
            nextNumber--;
            for (int i = position; i < layouts.size(); ) {
                layouts.get(i).setNumber(++i);
            }
        } catch (Throwable t) {
            AlLog.e(t, "this is a clicker removeView exception: %s", t.getMessage());
        }
    }

    public void setLayoutPressed(int position, boolean activate) {
        // Calls for positions outside the list are ignored.
        if (layouts.size() > 0 && layouts.size() > position) {
            layouts.get(position).applyColors(activate);
        }
    }

    public final void addLayouts(Activity activity, boolean prepare) {
        EventClickerProvider provider = GameTool.getInstance().getClicker().getEventProvider();
        List<TouchEvent> events = provider.getEvents();
        int screenWidth = provider.getScreenWidth();
        int screenHeight = provider.getScreenHeight();
        // Once more than 99 events exist and a layout has already been added, a toast is shown and
        // nothing is added.
        if (events.size() > 99 && nextNumber > 1) {
            DLLToast.showToastResource(Res.string("thee_ope_clicker_click_num_upper_limit"));
            return;
        }
        // Rebuild path: one layout per saved event, with fractions turned back into pixels, linked
        // by index instead of creating a new event.
        if (events.size() > 0 && prepare) {
            for (int i = 0; i < events.size(); i++) {
                addLayout(activity, events.get(i).touchX * screenWidth, events.get(i).touchY * screenHeight, false, i);
            }
        } else {
            int size = events.size();
            int outRadius = 2 * GameTool.getInstance().getClicker().getEventProvider().getScheme().spotOutRadius;
            int radius = Res.dip2px(outRadius), gap = Res.dip2px(4), gapY = Res.dip2px(6), left = Res.dip2px(40), right = Res.dip2px(38);
            // 计算宽度
            double screenWidth2 = DLLRes.screenWidth() - left - right - gap;
            // 一行能装下几个按钮
            int maxButtonsPerRow = (int) Math.ceil(screenWidth2 / (double) (radius + gap));
            // 行数(size=0,size=1 默认第一行)
            int num = size / maxButtonsPerRow;
            // 下一个要添加的item坐标
            int x = left + size % maxButtonsPerRow * (radius + gap);
            // The new circle goes into a grid with cells radius+gap wide and radius+gapY tall,
            // starting 40dp from the left and top; with 10 per row and 23 events it lands in row
            // 2, column 3.
            int y = num * (radius + gapY) + Res.dip2px(40);
            addLayout(activity, x, y, true, 0);
        }
    }

    public final void addLayout(Activity activity, float x, float y, boolean isNewEvent, int index) {
        ClickPositionLayout positionLayout = new ClickPositionLayout(activity, nextNumber);
        WindowManager.LayoutParams layoutParams = DLLImplApk.singleton().getProvider().getLayoutParams();
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        positionLayout.setLayoutParams(layoutParams);
        // The circle is placed before the view is added, so a new TouchEvent exists even if
        // addView fails; guided is passed as shouldStop.
        positionLayout.placeCircle(x, y, isNewEvent, index, guided);
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        try {
            rootView.addView(positionLayout);
            layouts.add(positionLayout);
            // The list, counters and flags are updated only after addView succeeds.
            running = true;
            nextNumber++;
            visible = true;
            if (isNewEvent) {
                GameTool.getInstance().getClicker().setModified(true);
            }
        } catch (Throwable t) {
            AlLog.e(t, "this is a clicker addView exception: %s", t.getMessage());
        }
    }

}
