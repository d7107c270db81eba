/*
 * Runs a floating control panel for a screen auto-clicker as WindowManager overlays above the game
 * activity, with buttons to add, remove, save, preset and execute click points, a drag-to-close
 * strip and a first-run guide. show() inflates and attaches the panel and binds a single touch
 * listener on the control row; that listener both drags the window and feeds a GestureDetector
 * whose tap handler hit-tests the raw touch point against each button. The static finished flag
 * and static layoutParams are shared by refreshPanels, resetState, the drag code and the layout
 * listener. The panel position is clamped to the content area on layout changes and written to
 * preferences by dismissViews.
 */
package com.mivaria.operate.impl.clicker.click;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.SaveSchemeProvider;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;

public class FloatingControlClick implements View.OnLayoutChangeListener {

    /**
     * Static, so every instance moves the same window params; it is set in show() through
     * initLayoutParams and later mutated in place by dragging, clamping and guide dismissal.
     */
    public static WindowManager.LayoutParams layoutParams;
    /**
     * Static run flag, true while no execution is in progress; it starts true and show() sets it
     * back to true on each call.
     */
    public static boolean finished = true;
    public WindowManager windowManager;

    /**
     * Orientation captured in show(); it picks the default top offset of 120dp in portrait or 40dp
     * otherwise.
     */
    public int orientation;
    /**
     * Content size in pixels, taken from the provider in show() and refreshed by onLayoutChange;
     * every clamp of layoutParams.x and y is measured against these.
     */
    public int contentWidth;
    public int contentHeight;
    /**
     * Set when an execution starts from the execute button, and cleared by resetState and
     * dismissViews.
     */
    public boolean operating;

    public RelativeLayout clickView;
    //控制面板
    public LinearLayout controlLayout;
    //关闭面板
    public LinearLayout doneTipView;
    //减少点击
    public LinearLayout reduceLayout;
    //新增
    public LinearLayout addLayout;
    //预设方案
    public LinearLayout setLayout;

    public RelativeLayout tipView;

    public LinearLayout saveLayout;
    //执行
    public LinearLayout executeLayout;

    public TextView executeText;
    public ImageView executeIcon;

    public LinearLayout closeLayout;
    public TextView dragCloseText;
    public ImageView dragCloseIcon;

    /**
     * True when show() was called for a recording or the clicker reports an edited scheme; with
     * editing false it switches the panel to its locked layout, showing only the edit entry.
     */
    public boolean hasRecord;
    /**
     * Set by enterEditMode and cleared only by dismissViews, so edit mode survives hiding and
     * re-showing the panel.
     */
    public boolean editing;

    public LinearLayout editLayout;

    public RelativeLayout guideView;

    /**
     * Last position confirmed by a drop outside the close strip, seeded by initLayoutParams;
     * dismissViews persists these rather than the live layoutParams.
     */
    public int lastX;
    public int lastY;

    /**
     * Scaled touch slop in pixels; a drag must move farther than this on either axis before the
     * close strip appears.
     */
    public int touchSlop;

    public static final String KEY_CLICK_GUIDE_VIEW = "KEY_CLICK_GUIDE_VIEW";

    //执行进行中
    public TextView alreadyText;
    public TextView needText;
    //进行中(倒计时)
    public TextView countdownText;
    public LinearLayout timesLayout;
    public ImageView lineView;

    /**
     * Tap dispatcher for the whole control row; taps are not delivered through per-button click
     * listeners but matched by raw screen coordinates, in the order add, execute, reduce, preset,
     * save, edit. A tap hits at most one branch, and GONE buttons never match.
     */
    public final GestureDetector gestureDetector = new GestureDetector(DLLImplApk.singleton().getProvider().gameActivity(), new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // While the provider reports its dialog as shown, every tap on the panel is ignored.
            if(DLLImplApk.singleton().getProvider().fabDialogShow()) {
                return false;
            }
            if (isTouchInside(e.getRawX(), e.getRawY(), addLayout)) {
                GameTool.getInstance().getClicker().startClick(false);
                ImplEventReport.reportFloatClick(Res.string("thee_ope_event_clicker_str_add"));
            }else if(isTouchInside(e.getRawX(), e.getRawY(), executeLayout)){
                editLayout.setVisibility(View.GONE);
                // Ordering matters here: refreshPanels still sees finished as true, so the execute
                // button is relabelled with the finish text and icon, which is what a tap on it
                // will do while running; finished is flipped only afterwards.
                if(isFinishedState()){
                    refreshPanels();
                    GameTool.getInstance().getClicker().stopSimulate();
                            DLLToast.showToastResource(Res.string("thee_ope_clicker_click_running_tip"));
                    DLLImplApk.singleton().getProvider().fabReset("");
                    finished = false;
                    operating = true;
                }else {
                    ImplEventReport.reportFloatClick(Res.string("thee_ope_event_clicker_str_finish"));
                    resetState();
                }
            }else if (isTouchInside(e.getRawX(), e.getRawY(), reduceLayout)) {
                // Removes the last event; the index is derived from the current event list size,
                // so each tap drops the most recently added point.
                int lastIndex = GameTool.getInstance().getClicker().getEventProvider().getEvents().size() - 1;
                GameTool.getInstance().getClicker().deleteScheme(lastIndex);
                ImplEventReport.reportFloatClick(Res.string("thee_ope_event_clicker_str_reduce"));
            }else if (isTouchInside(e.getRawX(), e.getRawY(), setLayout)) {
                openToolUrl();
                // Marks a pending save before the web tool is shown, so later code can react when
                // the user comes back from the preset page.
                GameTool.getInstance().getClicker().setPendingSave(true);
                ImplEventReport.reportFloatClick(Res.string("thee_ope_event_clicker_str_set"));
            }else if (isTouchInside(e.getRawX(), e.getRawY(), saveLayout)) {
                SaveSchemeProvider saveSchemeProvider = new SaveSchemeProvider();
                saveSchemeProvider.saveSchemeDialog(false, SaveSchemeProvider.MODE_UP, false, false);
                ImplEventReport.reportFloatClick(Res.string("thee_ope_event_clicker_str_save"));
            }else if (isTouchInside(e.getRawX(), e.getRawY(), editLayout)) {
                enterEditMode();
                ImplEventReport.reportFloatClick(Res.string("thee_ope_event_clicker_str_edit"));
            }

            return false;
        }

    });


    /**
     * Tracks the content view's size and pulls the panel back inside it. Example: content width
     * 1080, panel width 300, x 900 gives maxX 780 and x 780; if the panel is wider than the
     * content, maxX is negative and the outer max pins x to 0.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // 计算布局尺寸变化
        contentWidth = right - left;
        contentHeight = bottom - top;
        try {
            // 调整坐标到有效范围
            if(clickView != null && layoutParams != null) {
                int maxX = contentWidth - clickView.getWidth();
                int maxY = contentHeight - clickView.getHeight();
                layoutParams.x = Math.max(0, Math.min(layoutParams.x, maxX));
                layoutParams.y = Math.max(0, Math.min(layoutParams.y, maxY));
            }
            // 更新视图位置
            if (clickView != null && clickView.isAttachedToWindow()) {
                // updateViewLayout is only valid for an attached view; the guide path creates
                // clickView without attaching it, and the check skips that case.
                windowManager.updateViewLayout(clickView, layoutParams);
            }
        }catch (Exception ignored){

        }
    }

    public boolean isOperating() {
        return operating;
    }

    /**
     * Builds the shared params at wrap-content size and restores the saved position. On the first
     * show clickView is still null here, so the width is estimated as 224dp. Example at density 3:
     * 224dp = 672px, so on content width 2400 the default x is 1728, right-aligned; the default y
     * is 120dp (360px) in portrait.
     */
    public final WindowManager.LayoutParams initLayoutParams() {
        layoutParams = DLLImplApk.singleton().getProvider().getLayoutParams();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        int touchEventWidth = clickView == null ? DLLRes.dip2px(224) : clickView.getWidth();

        layoutParams.x = SdkPreference.instance().getInt("clicker_click_Floating_x", contentWidth - touchEventWidth);
        layoutParams.y = SdkPreference.instance().getInt("clicker_click_Floating_y", DLLRes.dip2px(orientation == Configuration.ORIENTATION_PORTRAIT ? 120 : 40));

        // Seeds lastX and lastY so that a dismiss with no drag writes back the same position that
        // was loaded.
        lastX = layoutParams.x;
        lastY = layoutParams.y;

        return layoutParams;
    }

    //开运营工具
    public final void openToolUrl(){
        String url = getUrl();
        if(GameTool.getInstance().getClicker().getEventProvider().getScheme().schemeId > 0) {
            url = url + "&isTool=1";
        }else {
            url = url + "?isTool=1";
        }
        DLLImplApk.singleton().getProvider().showUrl(url);
    }

    /**
     * Decides whether the execute label uses the timed wording: strategy value 2 alone qualifies,
     * while value 3 qualifies only if some delay field is positive, so 3 with 0h 0m 0s does not.
     */
    public final boolean hasTimingSchedule(){
        Scheme scheme = GameTool.getInstance().getClicker().getEventProvider().getScheme();
        return scheme.timeStrategy == 2 || (scheme.timeStrategy == 3 && (scheme.delayHours > 0 || scheme.delayMinutes > 0 || scheme.delaySeconds > 0));
    }

    /**
     * Base address from the clicker config, with "?id=" appended only for a positive scheme id;
     * openToolUrl depends on this exact format.
     */
    public final String getUrl(){
        String url = GameTool.getInstance().getProvider().getConf().clickerConfig.webUrl;
        int schemeId = GameTool.getInstance().getClicker().getEventProvider().getScheme().schemeId;
        if(schemeId > 0) {
            return url + "?id=" + schemeId;
        }
        return url;
    }

    /**
     * Ends an execution. refreshPanels runs while finished is still false, so the edit buttons
     * come back and the execute label returns to its execute wording.
     */
    public void resetState() {
        refreshPanels();
        GameTool.getInstance().getClicker().stopContinuousClick();
        // Every event except the last is replayed with false; the last one gets true only when
        // there is no record or edit mode is on, for example false in a locked record that is not
        // being edited.
        for (int i = 0; i < GameTool.getInstance().getClicker().getEventProvider().getEvents().size() - 1; i++) {
            GameTool.getInstance().getClicker().playSchemeAt(i, false);
        }
        GameTool.getInstance().getClicker().playSchemeAt(GameTool.getInstance().getClicker().getEventProvider().getEvents().size() - 1, !hasRecord || editing);
        timesLayout.setVisibility(View.GONE);
        countdownText.setVisibility(View.GONE);
        lineView.setVisibility(View.GONE);
        // finished and operating are cleared only after the panels are redrawn, keeping the label
        // convention that refreshPanels relies on.
        finished = true;
        operating = false;
        DLLImplApk.singleton().getProvider().fabReset(getUrl());
    }

    /**
     * Redraws button visibility and the execute label from hasRecord, editing and the static
     * finished flag. In the locked record layout only the edit entry can appear; otherwise add,
     * reduce, preset and save are shown together. Each of these appears only while finished is
     * false, which in the tap flow means just before a run ends.
     */
    public final void refreshPanels(){
        if(hasRecord && !editing){
            editLayout.setVisibility(finished ? View.GONE : View.VISIBLE);
            reduceLayout.setVisibility(View.GONE);
            setLayout.setVisibility(View.GONE);
            saveLayout.setVisibility(View.GONE);
            addLayout.setVisibility(View.GONE);
        }else {
            editLayout.setVisibility(View.GONE);
            reduceLayout.setVisibility(finished ? View.GONE : View.VISIBLE);
            setLayout.setVisibility(finished ? View.GONE : View.VISIBLE);
            saveLayout.setVisibility(finished ? View.GONE : View.VISIBLE);
            addLayout.setVisibility(finished ? View.GONE : View.VISIBLE);
        }
        executeText.setText(Res.string(finished ? "thee_ope_clicker_finish" : (hasTimingSchedule() ? "thee_ope_clicker_timing_execute" : "thee_ope_clicker_execute")));
        executeIcon.setImageResource(Res.drawable(finished ? "thee_ope_click_finish_icon" : "thee_ope_clicker_execute_icon"));

        // 优先测量尺寸
        if (clickView != null) {
            // Measures with AT_MOST bounds so measured widths are current before the overflow
            // check below, which runs before the next layout pass.
            clickView.measure(
                    View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.AT_MOST)
            );
        }

        // With the panels expanded, checks whether the panel plus 200dp of margin would run past
        // the right edge. Example: content 2400, x 1728, measured 600, margin 600 gives 2928, so x
        // becomes min(1728, 2400 - 800) = 1600 for a control row 800 wide.
        if(!finished){
            int measuredWidth = layoutParams.x + clickView.getMeasuredWidth() + DLLRes.dip2px(200);
            if(measuredWidth >= contentWidth){
                layoutParams.x = Math.max(0, Math.min(layoutParams.x, contentWidth - controlLayout.getMeasuredWidth()));
                windowManager.updateViewLayout(clickView, layoutParams);
            }
        }

    }

    public static boolean isFinishedState() {
        return finished;
    }

    /**
     * Unlocks editing of the recorded scheme: it shows the four edit buttons, hides the edit entry
     * and unlocks the clicker. It then applies the same right-edge clamp as refreshPanels, because
     * the wider panel may now overflow.
     */
    public void enterEditMode() {
        editLayout.setVisibility(View.GONE);
        addLayout.setVisibility(View.VISIBLE);
        reduceLayout.setVisibility(View.VISIBLE);
        setLayout.setVisibility(View.VISIBLE);
        saveLayout.setVisibility(View.VISIBLE);
        GameTool.getInstance().getClicker().setLocked(false);
        editing = true;

        // 优先测量尺寸
        if (clickView != null) {
            clickView.measure(
                    View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.AT_MOST)
            );
        }

        int measuredWidth = layoutParams.x + clickView.getMeasuredWidth() + DLLRes.dip2px(200);
        if(measuredWidth >= contentWidth){
            layoutParams.x = Math.max(0, Math.min(layoutParams.x, contentWidth - controlLayout.getMeasuredWidth()));
            windowManager.updateViewLayout(clickView, layoutParams);
        }

        // Only the last event is replayed, with true, matching the edit case in resetState.
        GameTool.getInstance().getClicker().playSchemeAt(GameTool.getInstance().getClicker().getEventProvider().getEvents().size() - 1, true);

    }

    /**
     * A true argument fully tears the panel down: it saves the position, removes every overlay
     * window and unregisters the layout listener. A false argument only hides the panel so that
     * show() can make it visible again.
     */
    public void dismissViews(boolean isFromBtnOrDoubleBack) {
        if (isFromBtnOrDoubleBack) {

            // Stores lastX and lastY, the last confirmed drop, so a drag that ended on the close
            // strip is not saved.
            SdkPreference.set("clicker_click_Floating_x", lastX);
            SdkPreference.set("clicker_click_Floating_y", lastY);

            try {
                if (clickView != null) {
                    // clickView is cleared before removal, so even if removeView throws, the next
                    // show() rebuilds the panel through the first-entry branch.
                    RelativeLayout view = clickView;
                    clickView = null;
                    windowManager.removeView(view);
                }
                if (doneTipView != null) {
                    windowManager.removeView(doneTipView);
                }
            } catch (Throwable e) {
                AlLog.e(e, "this is a clicker removeView group exception: %s", e.getMessage());
            }

            // Each overlay is removed in its own try, so a failure on one window does not leave
            // the others attached.
            try {
                if (tipView != null) {
                    windowManager.removeView(tipView);
                }
            } catch (Throwable e) {
                AlLog.e(e, "this is a clicker removeView set exception: %s", e.getMessage());
            }

            try {
                if (guideView != null) {
                    windowManager.removeView(guideView);
                }
            } catch (Throwable e) {
                AlLog.e(e, "this is a clicker removeView guide exception: %s", e.getMessage());
            }

            editing = false;

            // Detaches this listener from the content view it was added to in show(), so further
            // layout changes stop moving a removed panel.
            DLLImplApk.singleton().getProvider().gameActivity().findViewById(android.R.id.content).removeOnLayoutChangeListener(this);
        } else {
            if (clickView != null) {
                clickView.setVisibility(View.GONE);
            }
        }
        operating = false;
    }

    /**
     * Shows or re-shows the panel. The first entry, with clickView null, builds the params,
     * inflates the view and attaches it; when the guide is still pending, it instead schedules the
     * guide and leaves clickView unattached. Later calls just make the view visible. Every call
     * then re-binds the button fields, the lock state and the drag listener.
     */
    public void show(Activity activity, boolean isRecord){
        orientation = activity.getResources().getConfiguration().orientation;
        Pair<Integer, Integer> gameXY = DLLImplApk.singleton().getProvider().getContentSize();
        contentWidth = gameXY.first;
        contentHeight = gameXY.second;

        // The guide flag defaults to true and is set to false by dismissGuide, so the guide
        // appears until it has been completed once.
        boolean showGuide = SdkPreference.get(KEY_CLICK_GUIDE_VIEW, true);
        if (clickView == null) {
            //首次进入
            layoutParams = initLayoutParams();
            clickView = (RelativeLayout) DLLRes.inflate(activity, Res.layout("thee_ope_clicker_click_view"));
            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            try {
                if(showGuide && !isRecord) {
                    // The guide is posted to the main looper 100ms later instead of being added at
                    // once; the panel and the done-tip strip are not added on this path.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        showGuide(activity);
                    }, 100);
                }else {
                    windowManager.addView(clickView, layoutParams);
                    addDoneTipView(activity);
                }
            } catch (Throwable e) {
                AlLog.e(e, "this is a clicker addView exception: %s", e.getMessage());
            }
            // Registered only on first entry; dismissViews(true) removes it, and the null
            // clickView then causes the next show to register it again.
            activity.findViewById(android.R.id.content).addOnLayoutChangeListener(this);
        } else {
            clickView.setVisibility(View.VISIBLE);
        }

        addLayout = clickView.findViewById(Res.id("thee_ope_click_add_ll"));
        executeLayout = clickView.findViewById(Res.id("thee_ope_click_execute_ll"));
        executeText = executeLayout.findViewById(Res.id("thee_ope_click_execute_text"));
        executeIcon = executeLayout.findViewById(Res.id("thee_ope_click_execute_icon"));
        reduceLayout = clickView.findViewById(Res.id("thee_ope_click_reduce_ll"));
        setLayout = clickView.findViewById(Res.id("thee_ope_click_set_ll"));
        saveLayout = clickView.findViewById(Res.id("thee_ope_click_save_ll"));

        alreadyText = clickView.findViewById(Res.id("thee_ope_click_execute_already"));
        lineView = clickView.findViewById(Res.id("thee_ope_click_line"));
        needText = clickView.findViewById(Res.id("thee_ope_click_execute_need"));
        timesLayout = clickView.findViewById(Res.id("thee_ope_click_times"));

        countdownText = clickView.findViewById(Res.id("thee_ope_click_execute_countdown"));

        editLayout = clickView.findViewById(Res.id("thee_ope_click_edit_text"));

        hasRecord = isRecord || GameTool.getInstance().getClicker().isSchemeEdited();

        // A recorded or edited scheme starts locked, with only the edit entry visible and the
        // clicker locked, unless edit mode is still active from an earlier show.
        if(hasRecord && !editing){
            editLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);
            reduceLayout.setVisibility(View.GONE);
            setLayout.setVisibility(View.GONE);
            saveLayout.setVisibility(View.GONE);
            GameTool.getInstance().getClicker().setLocked(true);
        }

        controlLayout = clickView.findViewById(Res.id("thee_ope_click_ll_control"));

        // setOnTouchListener replaces any earlier listener, so re-binding on every show leaves
        // just one drag handler.
        bindDragListener(controlLayout, windowManager);

        DLLImplApk.singleton().getProvider().fabReset(getUrl());

        touchSlop = ViewConfiguration.get(DLLImplApk.singleton().getProvider().gameActivity()).getScaledTouchSlop();
        // Every show starts in the not-running state, whatever state the panel was in when it was
        // last hidden.
        finished = true;

        // While the guide is pending, the execute label is left as the layout defines it.
        if(!showGuide){
            executeText.setText(Res.string(hasTimingSchedule() ? "thee_ope_clicker_timing_execute" : "thee_ope_clicker_execute"));
        }

    }

    /**
     * Adds a full-width strip at the bottom of the window and hides it at once; the drag handler
     * shows it as the close target once a drag passes the touch slop.
     */
    public final void addDoneTipView(Activity activity){
        doneTipView = (LinearLayout) DLLRes.inflate(activity, Res.layout("thee_ope_clicker_record_tip_view"));
        dragCloseText = doneTipView.findViewById(Res.id("thee_ope_clicker_drag_close_tv"));
        dragCloseIcon = doneTipView.findViewById(Res.id("thee_ope_clicker_drag_close_ic"));
        closeLayout = doneTipView.findViewById(Res.id("thee_ope_clicker_close_view"));
        WindowManager.LayoutParams params = DLLImplApk.singleton().getProvider().getLayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        try {
            windowManager.addView(doneTipView, params);
            setDoneTipVisibility(View.GONE);
        } catch (Throwable e) {
            AlLog.e(e, "this is a clicker doneTipView 2 exception: %s", e.getMessage());
        }
    }

    /**
     * First step of the guide, a full-screen overlay; the first tap hides its initial hints and
     * opens the tip overlay. Its addView is not wrapped in a try.
     */
    public final void showGuide(Activity activity){
        guideView = (RelativeLayout) DLLRes.inflate(activity, Res.layout("thee_ope_clicker_click_guide"));

        WindowManager.LayoutParams params = DLLImplApk.singleton().getProvider().getLayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowManager.addView(guideView, params);

        LinearLayout firstGuide = guideView.findViewById(Res.id("thee_ope_click_guide_ll_first"));
        LinearLayout addGuide = guideView.findViewById(Res.id("thee_ope_click_add_guide_ll"));

        guideView.setOnClickListener(v -> {
            firstGuide.setVisibility(View.GONE);
            addGuide.setVisibility(View.GONE);
            showTipView(activity, guideView);
        });
    }

    /**
     * Second step: a full-screen tip overlay on top of the guide. Tapping it removes the overlay
     * and advances the guide to its closing step.
     */
    public final void showTipView(Activity activity, RelativeLayout guideView){
        tipView = (RelativeLayout) DLLRes.inflate(activity, Res.layout("thee_ope_clicker_click_tip_view"));
        WindowManager.LayoutParams params = DLLImplApk.singleton().getProvider().getLayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        try {
            windowManager.addView(tipView, params);
        } catch (Throwable e) {
            AlLog.e(e, "this is a clicker tipView addView exception: %s", e.getMessage());
        }
        if (tipView != null) {
            tipView.setOnClickListener(v -> {
                try {
                    windowManager.removeView(tipView);
                } catch (Throwable e) {
                    AlLog.e(e, "this is a clicker tipView remove exception: %s", e.getMessage());
                }
                bindGuideSteps(guideView);
            });
        }
    }

    /**
     * Switches the guide to its final step by toggling its child views, then replaces the guide's
     * click listener so the next tap dismisses it.
     */
    public final void bindGuideSteps(RelativeLayout guideLayout){
        View currentLayout = guideLayout.findViewById(Res.id("thee_ope_record_out_guide_bg_gone_mongolian_layer"));
        currentLayout.setVisibility(View.GONE);

        View closeLayout = guideLayout.findViewById(Res.id("thee_ope_clicker_click_close_ll"));
        closeLayout.setVisibility(View.VISIBLE);

        View knownContraryTip = guideLayout.findViewById(Res.id("thee_ope_record_tip_known_contary"));
        knownContraryTip.setVisibility(View.GONE);

        View knownTip = guideLayout.findViewById(Res.id("thee_ope_record_tip_known"));
        knownTip.setVisibility(View.VISIBLE);

        View line = guideLayout.findViewById(Res.id("thee_ope_click_guide_line_next"));
        line.setVisibility(View.VISIBLE);

        View iv_dot = guideLayout.findViewById(Res.id("thee_ope_click_guide_iv_dot"));
        iv_dot.setVisibility(View.VISIBLE);

        View iv_triangle = guideLayout.findViewById(Res.id("thee_ope_click_guide_iv_triangle"));
        iv_triangle.setVisibility(View.VISIBLE);

        guideLayout.setOnClickListener(v -> dismissGuide(guideLayout));
    }

    /**
     * Closes the guide for good by saving the flag as false, and resets the position to the
     * defaults used by initLayoutParams: the right edge, and 120dp or 40dp from the top.
     */
    public final void dismissGuide(RelativeLayout guideView){
        try {
            windowManager.removeView(guideView);
        } catch (Throwable e) {
            AlLog.e(e, "this is a clicker doneTipView 1 exception: %s", e.getMessage());
        }
        SdkPreference.set(KEY_CLICK_GUIDE_VIEW, false);
        layoutParams.y = DLLRes.dip2px(orientation == Configuration.ORIENTATION_PORTRAIT ? 120 : 40);

        // clickView is inflated but not yet measured on the guide path, so getWidth here can be 0,
        // which puts x at the very right edge of the content.
        int touchEventWidth = clickView == null ? DLLRes.dip2px(224) : clickView.getWidth();

        layoutParams.x = contentWidth - touchEventWidth;
        // Clearing clickView makes the next show() take the first-entry branch and inflate and
        // attach a fresh panel; with the guide flag now false, that branch adds the panel
        // directly.
        clickView = null;

        GameTool.getInstance().getClicker().startClick(false);

    }

    public static boolean isFinished() {
        return finished;
    }

    /**
     * Returns the value it was given, letting a caller set and test the flag in one expression.
     */
    public static boolean setFinished(boolean finished) {
        FloatingControlClick.finished = finished;
        return finished;
    }

    /**
     * Refreshes the running-state info and always shows the control row. The countdown mode shows
     * the formatted time and replays the last event with false; otherwise both countdown views are
     * hidden and the count row is shown only when a condition is set with needTime above 0.
     */
    public void updateCountdown(boolean needCountdown, String time, boolean hasCondition, int needTime, int curCount) {
        controlLayout.setVisibility(View.VISIBLE);
        if(needCountdown){
            //执行倒计时
            countdownText.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
            countdownText.setText(DLLRes.getString(Res.string("thee_ope_clicker_execute_count_down"), time));
            GameTool.getInstance().getClicker().playSchemeAt(GameTool.getInstance().getClicker().getEventProvider().getEvents().size() - 1, false);
        }else {
            countdownText.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
            if(hasCondition && needTime > 0){
                //设置了执行条件且次数大于0，显示已执行次数和需要执行次数
                timesLayout.setVisibility(View.VISIBLE);
                lineView.setVisibility(View.VISIBLE);
                // The first count is computed as needTime - curCount; for example, needTime 10 and
                // curCount 3 give 7, while the second count is needTime itself.
                alreadyText.setText(DLLRes.getString(Res.string("thee_ope_clicker_execute_already_time"), needTime - curCount));
                needText.setText(DLLRes.getString(Res.string("thee_ope_clicker_execute_need_time"), needTime));
            }
        }
    }

    public final void setDoneTipVisibility(int visibility) {
        doneTipView.setVisibility(visibility);
    }

    /**
     * Makes the given row draggable and feeds every event to the gesture detector first, so taps
     * on the buttons are still recognised by onSingleTapUp.
     */
    public final void bindDragListener(ViewGroup view, WindowManager windowManager) {
        view.setOnTouchListener(new View.OnTouchListener() {

            public int startX, startY;
            public float downRawX, downRawY;
            public boolean upReceived;


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // While the circle dialog flag is set, dragging is off, but the detector above has
                // already seen the event.
                if(ClickCircleView.dialogShown){
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Remembers the window origin and the raw finger point, so each move is
                        // applied as an absolute offset from the down position and rounding does
                        // not accumulate.
                        startX = layoutParams.x;
                        startY = layoutParams.y;
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        // Returning true on down is what keeps the move and up events of the
                        // gesture coming to this listener.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int offsetX = (int) (event.getRawX() - downRawX);
                        int offsetY = (int) (event.getRawY() - downRawY);
                        int posX = startX + offsetX;
                        int posY = startY + offsetY;

                        // Clamps with the control row's size, so the row stays fully on screen.
                        // Example: content 2400, row 800, posX 1900 gives 1600, and posX -50 gives
                        // 0.
                        int newX = Math.max(0, Math.min(posX, contentWidth - controlLayout.getWidth()));
                        int newY = Math.max(0, Math.min(posY, contentHeight - controlLayout.getHeight()));

                        layoutParams.x = newX;
                        layoutParams.y = newY;

                        windowManager.updateViewLayout(clickView, layoutParams);

                        // The close strip only appears on a real drag, one beyond the slop on
                        // either axis, and only while not running; its colours then track whether
                        // the row overlaps the close target.
                        if ((Math.abs(offsetX) > touchSlop || Math.abs(offsetY) > touchSlop)) {
                            if(FloatingControlClick.isFinishedState()) {
                                setDoneTipVisibility(View.VISIBLE);
                                if (isOverlapping(controlLayout, closeLayout)) {
                                    dragCloseText.setTextColor(DLLRes.getColor(Res.color("thee_ope_impl_color_primary")));
                                    dragCloseIcon.setBackground(DLLRes.getDrawable(Res.drawable("thee_ope_clicker_drag_close_ic_red")));
                                } else {
                                    dragCloseText.setTextColor(DLLRes.getColor(Res.color("thee_ope_impl_color_ffffff")));
                                    dragCloseIcon.setBackground(DLLRes.getDrawable(Res.drawable("thee_ope_clicker_drag_close_ic")));
                                }
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        upReceived = true;
                        // A GONE strip means this was a short touch or a running state; returning
                        // false changes nothing and leaves the stored position alone.
                        if (doneTipView.getVisibility() == View.GONE) return false;
                        if (isOverlapping(controlLayout, closeLayout)) {
                            // Dropping on the close target ends the session directly only when the
                            // scheme was saved and has not been modified since; otherwise a quit
                            // dialog asks first and the strip is hidden.
                            if(SaveSchemeProvider.schemeSaved && !GameTool.getInstance().getClicker().isModified()) {
                                GameTool.getInstance().getClicker().stopClickSession(true);
                                ImplEventReport.reportFloatClick(Res.string("thee_ope_event_clicker_str_close_drag"));
                            }else {
                                SaveSchemeProvider saveSchemeProvider = new SaveSchemeProvider();
                                saveSchemeProvider.showQuitDialog(SaveSchemeProvider.MODE_UP, true);
                                setDoneTipVisibility(View.GONE);
                            }
                        } else {
                            setDoneTipVisibility(View.GONE);
                            // A normal drop confirms the new position for the next dismissViews.
                            lastX = layoutParams.x;
                            lastY = layoutParams.y;
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
    }


    /**
     * Tests for overlap of two screen-space rectangles using strict comparisons, so views that
     * only share an edge do not count. Example: widths 100, lefts 0 and 100 give 0 < 200 and 100 >
     * 100, which is false.
     */
    public final boolean isOverlapping(View view1, View view2) {
        int[] location1 = new int[2];
        view1.getLocationOnScreen(location1);
        int left1 = location1[0];
        int top1 = location1[1];
        int width1 = view1.getWidth();
        int height1 = view1.getHeight();

        int[] location2 = new int[2];
        view2.getLocationOnScreen(location2);
        int left2 = location2[0];
        int top2 = location2[1];
        int width2 = view2.getWidth();
        int height2 = view2.getHeight();

        return left1 < left2 + width2 && left1 + width1 > left2 && top1 < top2 + height2 && top1 + height1 > top2;
    }


    /**
     * Hit test in raw screen coordinates. Only GONE excludes a view, so an INVISIBLE view can
     * still match. Points exactly on an edge miss because the comparisons are strict: on a view at
     * x 50 with width 100, the x values 50 and 150 both fail.
     */
    public final boolean isTouchInside(float touchX, float touchY, View v){
        if (v.getVisibility() == View.GONE) {
            return false;
        }
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int parentX = location[0];
        int parentY = location[1];

        int parentLeft = parentX;
        int parentTop = parentY;
        int parentRight = parentX + v.getWidth();
        int parentBottom = parentY + v.getHeight();

        if (touchX > parentLeft && touchX < parentRight && touchY > parentTop && touchY < parentBottom) {
            return true;
        }

        return false;
    }

}
