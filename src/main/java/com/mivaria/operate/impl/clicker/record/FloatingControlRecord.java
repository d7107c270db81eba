/*
 * Runs a floating overlay panel that controls a touch-recording session. The panel holds a
 * start/finish button, a chronometer, save and settings buttons, and a bottom tip bar that doubles
 * as a drag-to-close target. show() inflates and adds the panel, first showing a two-step guide
 * while the guide preference is still set, then binds the child views, the drag listener and a
 * main-looper Handler. The drag listener passes every event to a GestureDetector, whose single-tap
 * handler hit-tests screen coordinates to choose the start, finish, settings or save action. While
 * timing, scheduleRetract() collapses the panel to a screen edge after three seconds and
 * cancelRetract() restores it; prepareFinish() ends timing and writes the duration into the
 * scheme. The session flags are static, so every instance shares them.
 */
package com.mivaria.operate.impl.clicker.record;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.SaveSchemeProvider;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.clicker.TouchEvent;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;

import org.json.JSONException;

public class FloatingControlRecord implements View.OnLayoutChangeListener {

    /**
     * Preference key whose value defaults to true, meaning the two-step guide overlay still has to
     * be shown before the panel; showTipNext sets it to false once the guide is finished.
     */
    public static final String guideViewKey = "KEY_RECORD_GUIDE_VIEW";
    /**
     * savedX and savedY hold the last panel position worth keeping; dismiss(true) persists them,
     * and createLayoutParams(false) reads them back as the starting position.
     */
    public int savedX;
    public int savedY;
    public RelativeLayout recordView;
    public Chronometer timer;
    public LinearLayout startLayout;
    public LinearLayout saveLayout;
    public LinearLayout setLayout;
    /**
     * Static and shared: createLayoutParams replaces it, and the drag, adjustToScreen and
     * onLayoutChange code mutate it in place; it must be non-null before a drag starts, because
     * ACTION_DOWN reads it.
     */
    public static WindowManager.LayoutParams recordLayoutParams;
    public boolean attached;
    /**
     * Set when the three-second collapse fires before the window is attached; setAttached(true)
     * then arms the collapse again.
     */
    public boolean pendingShow;
    /**
     * True from scheduleRetract until cancelRetract and still true after the collapse has run, so
     * cancelRetract uses it to know whether there is a collapsed layout to undo.
     */
    public boolean retractScheduled;
    public TextView startText;
    public ImageView startIcon;
    public TextView alreadyText;
    public TextView needText;
    public LinearLayout clickTimesLayout;
    public TextView countdownText;
    public ImageView lineView;
    public RelativeLayout controlLayout;
    public RelativeLayout guideView;
    public WindowManager windowManager;
    public LinearLayout tipView;
    public TextView closeText;
    public ImageView closeIcon;
    public LinearLayout closeView;
    /**
     * Cleared when a drag during timing expands the panel; ACTION_UP sets it back and calls
     * cancelRetract, which arms a new collapse after the finger lifts.
     */
    public boolean canDrag = true;
    public Handler handler;
    /**
     * Recomputed on each ACTION_UP from the panel's screen x; it chooses the edge the collapse
     * snaps to and which anchors cancelRetract rewrites.
     */
    public boolean leftAligned;
    /**
     * contentWidth and contentHeight come from the provider in show() and are refreshed by
     * onLayoutChange; every clamp of the panel position uses them.
     */
    public int contentWidth;
    public int contentHeight;
    /**
     * The static flags describe the session: recording means a session exists, timing means the
     * chronometer runs, stopped means the paused layout is applied, and finishing means a
     * recording was finished (hasSaved returns it).
     */
    public static boolean recording;
    public static boolean stopped;
    public static boolean paused;
    public boolean schemeBlank;
    public static boolean finishing;
    public static boolean timing;
    /**
     * True in non-image mode or when the clicker came from preview; it keeps the save button
     * hidden, even after prepareFinish.
     */
    public static boolean saveHidden;
    public int orientation;
    /**
     * Distance in pixels a finger must move from ACTION_DOWN before a move counts as a drag rather
     * than a tap.
     */
    public int touchSlop;
    /**
     * Built when the object is constructed, so the provider's game activity must already exist by
     * then. Taps are matched by raw screen position against three child layouts, because the touch
     * listener on controlLayout receives the events rather than per-child click listeners.
     */
    public final GestureDetector gestureDetector = new GestureDetector(
            DLLImplApk.singleton().getProvider().gameActivity(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // No action runs while the provider's floating dialog is showing; the return value of
            // onSingleTapUp does not change what the touch listener returns.
            if (DLLImplApk.singleton().getProvider().fabDialogShow()) {
                return false;
            }
            if (isPointInView(e.getRawX(), e.getRawY(), startLayout)) {
                // First tap on start: it begins recording, marks the scheme blank and appends a
                // TouchEvent with action 10 and sequence id -1 stamped with wall-clock time.
                // prepareFinish later reads the first and last events' sampleTime to derive a
                // duration.
                if (!recording) {
                    recording = true;
                    GameTool.getInstance().getClicker().startRecording(false);
                    DLLImplApk.singleton().getProvider().fabReset("");
                    schemeBlank = true;
                    GameTool.getInstance().getClicker().getEventProvider().getTouchEvents().add(new TouchEvent.Builder().setSampleTime(System.currentTimeMillis()).setAction(10).setSeqId(-1).build());
                    return false;
                }
                schemeBlank = false;
                // A tap while timing finishes the recording. The marker event is appended only
                // after prepareFinish, so it is not part of that call's duration fallback.
                if (timing) {
                    prepareFinish();
                    DLLImplApk.singleton().getProvider().fabReset(getRecordUrl());
                    GameTool.getInstance().getClicker().getEventProvider().getTouchEvents().add(new TouchEvent.Builder().setSampleTime(System.currentTimeMillis()).setAction(10).setSeqId(-1).build());
                    ImplEventReport.reportFloatClick(Res.string("thee_ope_event_clicker_str_finish"));
                    return false;
                }
                // stopped means pauseRecord has already applied its layout: while paused the tap
                // finishes; otherwise it resumes recording. In both cases the loop counter and
                // countdown are hidden.
                if (stopped) {
                    if (paused) {
                        prepareFinish();
                        ImplEventReport.reportFloatClick(Res.string("thee_ope_event_clicker_str_finish"));
                    } else {
                        GameTool.getInstance().getClicker().startRecording(false);
                    }
                    clickTimesLayout.setVisibility(View.GONE);
                    countdownText.setVisibility(View.GONE);
                    DLLImplApk.singleton().getProvider().fabReset(getRecordUrl());
                } else {
                    // Reached when recording but neither timing nor stopped: a running tip is
                    // shown, all recording is stopped and the provider button is reset with an
                    // empty URL.
                    DLLToast.showToastResource(Res.string("thee_ope_clicker_click_running_tip"));
                    GameTool.getInstance().getClicker().stopAllRecording();
                    DLLImplApk.singleton().getProvider().fabReset("");
                }
            } else if (isPointInView(e.getRawX(), e.getRawY(), setLayout)) {
                openToolPage();
                ImplEventReport.reportFloatClick(Res.string("thee_ope_event_clicker_str_set"));
            } else if (isPointInView(e.getRawX(), e.getRawY(), saveLayout)) {
                new SaveSchemeProvider().saveSchemeDialog(false, SaveSchemeProvider.MODE_DOWN, false, false);
                ImplEventReport.reportFloatClick(Res.string("thee_ope_event_clicker_str_save"));
            }
            return false;
        }
    });

    /**
     * Completes a collapse that was deferred because it fired before attachment.
     */
    public void setAttached(boolean attached) {
        this.attached = attached;
        if (attached && pendingShow) {
            scheduleRetract();
        }
    }

    /**
     * Sets timing only for the duration of the call: prepareFinish clears timing and stopped and
     * sets finishing, so the panel ends in its finished, ready-to-execute layout.
     */
    public void startRecording() {
        recording = true;
        timing = true;
        prepareFinish();
    }

    public static boolean recording() {
        return recording;
    }

    public boolean isSchemeBlank() {
        return schemeBlank;
    }

    public static boolean isStopped() {
        return stopped;
    }

    public static boolean isPaused() {
        return paused;
    }

    /**
     * The label, the icon and paused are always updated. The rest (stopping the chronometer,
     * hiding the timer, divider, settings and save, and setting stopped) runs only once, until
     * prepareFinish or dismiss clears stopped.
     */
    public void pauseRecord() {
        startText.setText(Res.string("thee_ope_clicker_record_pause"));
        startIcon.setImageResource(Res.drawable("thee_ope_click_finish_icon"));
        paused = true;
        finishing = false;
        if (stopped) {
            return;
        }
        timer.stop();
        timer.setVisibility(View.GONE);
        lineView.setVisibility(View.GONE);
        setLayout.setVisibility(View.GONE);
        saveLayout.setVisibility(View.GONE);
        stopped = true;
    }

    /**
     * Does nothing unless a collapse was scheduled or applied. It refreshes the chronometer text
     * through its own tick listener and, for a right-aligned panel, anchors the timer right of the
     * divider and the start button to the parent's left with a 12dp right margin. It restores the
     * backgrounds and then arms a new three-second collapse, so every restore is temporary while
     * timing.
     */
    public void cancelRetract() {
        if (retractScheduled) {
            retractScheduled = false;
            if (timing && timer.getOnChronometerTickListener() != null) {
                timer.getOnChronometerTickListener().onChronometerTick(timer);
            }
            RelativeLayout.LayoutParams timerParams = (RelativeLayout.LayoutParams) timer.getLayoutParams();
            if (!leftAligned) {
                timerParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                timerParams.addRule(RelativeLayout.RIGHT_OF, Res.id("thee_ope_record_line"));
                timer.setLayoutParams(timerParams);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) startLayout.getLayoutParams();
                params.removeRule(RelativeLayout.RIGHT_OF);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.setMargins(0, 0, DLLRes.dip2px(12), 0);
                startLayout.setLayoutParams(params);
            }
            startLayout.setPadding(0, 0, 0, 0);
            // The divider stays hidden while paused, matching pauseRecord.
            if (!paused) {
                lineView.setVisibility(View.VISIBLE);
            }
            startText.setVisibility(View.VISIBLE);
            startLayout.setBackground(null);
            controlLayout.setBackground(DLLRes.getDrawable(Res.drawable("thee_ope_clicker_shape_r8_manage_black")));
            scheduleRetract();
        }
    }

    /**
     * Turns the chronometer text into an HH:MM:SS duration, stores it in the scheme, switches the
     * panel to its execute layout and finally notifies the clicker. The default chronometer format
     * gives MM:SS before the first tick, so five-character text is padded: "01:05" becomes
     * "00:01:05".
     */
    public final void prepareFinish() {
        if (retractScheduled) {
            cancelRetract();
        }
        timer.setVisibility(View.VISIBLE);
        String result = String.valueOf(timer.getText());
        if (result.length() < 6) {
            result = "00:" + result;
        }
        String duration = GameTool.getInstance().getClicker().getEventProvider().getScheme().singleDuration;
        // An untouched "00:00:00" gives way to the scheme's stored duration when one exists.
        if (result.equals("00:00:00") && !TextUtils.isEmpty(duration)) {
            result = duration;
        }
        // Reached only when the result is still under six characters, for example empty
        // chronometer text padded to "00:" or a short stored duration. With events at 1,000 ms and
        // 3,726,000 ms, runTime is 3725 s, giving 1 h, 2 min, 5 s and "01:02:05". With fewer than
        // two events the short result is kept.
        if (result.length() < 6 && GameTool.getInstance().getClicker().getEventProvider().getTouchEvents().size() > 1) {
            long start = ((TouchEvent) GameTool.getInstance().getClicker().getEventProvider().getTouchEvents().get(0)).sampleTime;
            long end = ((TouchEvent) GameTool.getInstance().getClicker().getEventProvider().getTouchEvents()
                    .get(GameTool.getInstance().getClicker().getEventProvider().getTouchEvents().size() - 1)).sampleTime;
            long runTime = end - start;
            runTime = runTime / 1000;
            long hours = runTime / 3600;
            long minutes = (runTime % 3600) / 60;
            long seconds = runTime % 60;
            String timeString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            timer.setText(timeString);
            result = String.valueOf(timer.getText());
        }
        try {
            // The duration is stored under "single_duration" with a fixed literal prefix removed;
            // a JSON failure is only logged and the rest of the finish continues.
            GameTool.getInstance().getClicker().getEventProvider().getScheme().spotExt.put("single_duration", result.replace("\u9357\u66df\ue0bc: ", ""));
        } catch (JSONException e) {
            AlLog.e(e, "this is a clicker prepareFinish exception: %s", e.getMessage());
        }
        // The text is wrapped in the localized "once" format only if it does not already contain
        // that label, so calling this again does not nest the label.
        if (!result.contains(DLLRes.getString(Res.string("thee_ope_clicker_record_once")))) {
            timer.setText(DLLRes.getString(Res.string("thee_ope_clicker_record_once_format"), result));
        } else {
            timer.setText(result);
        }
        // The width goes back to WRAP_CONTENT so the longer labelled text fits after the collapse
        // layout.
        RelativeLayout.LayoutParams timerParams = (RelativeLayout.LayoutParams) timer.getLayoutParams();
        timerParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        timer.setLayoutParams(timerParams);
        lineView.setVisibility(View.VISIBLE);
        timer.stop();
        startText.setText(Res.string(isTimingMode() ? "thee_ope_clicker_timing_execute" : "thee_ope_clicker_execute"));
        startIcon.setImageResource(Res.drawable("thee_ope_clicker_execute_icon"));
        if (!saveHidden) {
            saveLayout.setVisibility(View.VISIBLE);
        }
        setLayout.setVisibility(View.VISIBLE);
        // The panel widens once save and settings reappear, so its x is pulled back on screen if
        // needed.
        adjustToScreen(false);
        // The flags change before finishRecord is called, so the clicker sees timing cleared and
        // finishing set.
        stopped = false;
        timing = false;
        finishing = true;
        GameTool.getInstance().getClicker().finishRecord();
    }

    /**
     * Does nothing until show() has created the handler. The collapse acts only if timing is still
     * on, the session is not paused and the panel exists when it fires, three seconds later.
     */
    public void scheduleRetract() {
        if (handler == null) {
            return;
        }
        retractScheduled = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (timing && !paused && recordView != null) {
                    // Not attached yet: retract once setAttached(true) is called
                    if (!attached) {
                        pendingShow = true;
                        return;
                    }
                    pendingShow = false;
                    if (timer.getOnChronometerTickListener() != null) {
                        timer.getOnChronometerTickListener().onChronometerTick(timer);
                    }

                    int[] location = new int[2];
                    controlLayout.getLocationOnScreen(location);

                    // createLayoutParams(false) reloads the persisted position and overwrites
                    // savedX and savedY, which are then set to the collapsed position. On the
                    // right edge x pushes the panel 20dp past the edge: content 1080, control
                    // width 300 and 20dp = 60 px give x = 840. y keeps the control's current
                    // screen y.
                    FloatingControlRecord.recordLayoutParams = createLayoutParams(false);
                    if (leftAligned) {
                        FloatingControlRecord.recordLayoutParams.x = 0;
                    } else {
                        FloatingControlRecord.recordLayoutParams.x = contentWidth -
                                controlLayout.getMeasuredWidth() + DLLRes.dip2px(20);
                    }
                    FloatingControlRecord.recordLayoutParams.y = location[1];
                    savedX = FloatingControlRecord.recordLayoutParams.x;
                    savedY = FloatingControlRecord.recordLayoutParams.y;

                    // A failed window update is logged, and the child layout changes below still
                    // run.
                    try {
                        windowManager.updateViewLayout(recordView, recordLayoutParams);
                    } catch (Throwable e) {
                        AlLog.e(e, "this is a clicker retract exception: %s", e.getMessage());
                    }

                    // For a right-aligned panel the anchors that cancelRetract sets are reversed:
                    // the timer goes to the parent's left and the start button sits right of the
                    // chronometer with no right margin.
                    RelativeLayout.LayoutParams timerParams = (RelativeLayout.LayoutParams) timer.getLayoutParams();
                    if (!leftAligned) {
                        timerParams.removeRule(RelativeLayout.RIGHT_OF);
                        timerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        timer.setLayoutParams(timerParams);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) startLayout.getLayoutParams();
                        params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        params.addRule(RelativeLayout.RIGHT_OF, Res.id("thee_ope_record_chronometer"));
                        params.rightMargin = 0;
                        startLayout.setLayoutParams(params);
                    }
                    startLayout.setBackground(DLLRes.getDrawable(Res.drawable(leftAligned
                            ? "thee_ope_clicker_shape_r8_finish_black_left"
                            : "thee_ope_clicker_shape_r8_finish_black")));
                    lineView.setVisibility(View.GONE);
                    startText.setVisibility(View.GONE);
                    clickTimesLayout.setVisibility(View.GONE);
                    countdownText.setVisibility(View.GONE);
                    controlLayout.setBackground(null);
                    // A left-aligned panel loses its left padding so it sits flush against the
                    // left edge.
                    if (leftAligned) {
                        controlLayout.setPadding(0, controlLayout.getPaddingTop(),
                                controlLayout.getPaddingRight(), controlLayout.getPaddingBottom());
                    }
                    if (!leftAligned) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
                        params.rightMargin = 0;
                        controlLayout.setLayoutParams(params);
                    }
                }
            }
        }, 3000);
    }

    /**
     * Uses "&" when getRecordUrl already added "?id=" (the same schemeId > 0 test), and "?"
     * otherwise. For id 42 the URL becomes webUrl + "?id=42&isTool=1".
     */
    public final void openToolPage() {
        String url = getRecordUrl();
        if (GameTool.getInstance().getClicker().getEventProvider().getScheme().schemeId > 0) {
            url += "&isTool=1";
        } else {
            url += "?isTool=1";
        }
        DLLImplApk.singleton().getProvider().showUrl(url);
    }

    /**
     * True for time strategy 2, or for strategy 3 with any nonzero delay part; it only chooses the
     * execute label in prepareFinish.
     */
    public final boolean isTimingMode() {
        Scheme scheme = GameTool.getInstance().getClicker().getEventProvider().getScheme();
        int timeStrategy = scheme.timeStrategy;
        return timeStrategy == 2 || (timeStrategy == 3 && (scheme.delayHours > 0 || scheme.delayMinutes > 0 || scheme.delaySeconds > 0));
    }

    /**
     * The scheme id is added as a query only when it is positive; openToolPage relies on this to
     * choose its separator.
     */
    public final String getRecordUrl() {
        String url = GameTool.getInstance().getProvider().getConf().clickerConfig.webUrl;
        int schemeId = GameTool.getInstance().getClicker().getEventProvider().getScheme().schemeId;
        if (schemeId > 0) {
            url += "?id=" + schemeId;
        }
        return url;
    }

    /**
     * Finishes like a tap while timing, then hides the loop counter and countdown; the time-limit
     * path in startTimer calls it.
     */
    public void resetRecord() {
        prepareFinish();
        clickTimesLayout.setVisibility(View.GONE);
        countdownText.setVisibility(View.GONE);
        DLLImplApk.singleton().getProvider().fabReset(getRecordUrl());
    }

    /**
     * With isDefault true the provider's x and y are kept. Otherwise the persisted position is
     * read, defaulting to x = contentWidth - 96dp and y = 120dp in portrait or 40dp in other
     * orientations. Both paths copy the result into savedX and savedY.
     */
    public final WindowManager.LayoutParams createLayoutParams(boolean isDefault) {
        FloatingControlRecord.recordLayoutParams = DLLImplApk.singleton().getProvider().getLayoutParams();
        FloatingControlRecord.recordLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        FloatingControlRecord.recordLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (!isDefault) {
            FloatingControlRecord.recordLayoutParams.x = SdkPreference.instance().getInt("clicker_record_Floating_x", contentWidth - DLLRes.dip2px(96F));
            int defaultY;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                defaultY = DLLRes.dip2px(120);
            } else {
                defaultY = DLLRes.dip2px(40);
            }
            FloatingControlRecord.recordLayoutParams.y = SdkPreference.instance().getInt("clicker_record_Floating_y", defaultY);
        }
        savedX = FloatingControlRecord.recordLayoutParams.x;
        savedY = FloatingControlRecord.recordLayoutParams.y;
        return FloatingControlRecord.recordLayoutParams;
    }

    /**
     * The first call inflates and adds the panel. Later calls only make it visible again, while
     * orientation, saveHidden and the content size are recomputed and the views rebound on every
     * call.
     */
    public void show(Activity activity, boolean isNotImageMode) {
        orientation = activity.getResources().getConfiguration().orientation;
        saveHidden = isNotImageMode || GameTool.getInstance().getClicker().isFromPreview();
        Pair<Integer, Integer> pair = DLLImplApk.singleton().getProvider().getContentSize();
        contentWidth = pair.first;
        contentHeight = pair.second;
        boolean guideShowing = SdkPreference.get(guideViewKey, true);
        if (recordView == null) {
            recordView = (RelativeLayout) DLLRes.inflate(activity, Res.layout("thee_ope_clicker_record_view"));

            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            // In guide mode the provider's default position is used for now; showTipNext builds
            // the persisted position when it adds the panel.
            FloatingControlRecord.recordLayoutParams = createLayoutParams(guideShowing && !isNotImageMode);
            try {
                if (guideShowing && !isNotImageMode) {
                    // The guide is added 100 ms later on the main looper, and the panel and tip
                    // bar wait until the guide is finished.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> showGuide(activity), 100);
                } else {
                    windowManager.addView(recordView, recordLayoutParams);
                    showTipView(activity);
                }
            } catch (Throwable te) {
                AlLog.e(te, "this is a clicker addRecordView exception: %s", te.getMessage());
            }
            // The layout listener is registered only on the first call; dismiss(true) removes it.
            activity.findViewById(android.R.id.content).addOnLayoutChangeListener(this);
        } else {
            recordView.setVisibility(View.VISIBLE);
        }
        timer = recordView.findViewById(Res.id("thee_ope_record_chronometer"));
        startLayout = recordView.findViewById(Res.id("thee_ope_record_start_ll"));
        startText = startLayout.findViewById(Res.id("thee_ope_record_start_text"));
        startIcon = startLayout.findViewById(Res.id("thee_ope_record_start_icon"));
        saveLayout = recordView.findViewById(Res.id("thee_ope_record_save_ll"));
        setLayout = recordView.findViewById(Res.id("thee_ope_record_set_ll"));
        alreadyText = recordView.findViewById(Res.id("thee_ope_click_execute_already"));
        needText = recordView.findViewById(Res.id("thee_ope_click_execute_need"));
        clickTimesLayout = recordView.findViewById(Res.id("thee_ope_click_times"));
        countdownText = recordView.findViewById(Res.id("thee_ope_click_execute_countdown"));
        lineView = recordView.findViewById(Res.id("thee_ope_record_line"));
        controlLayout = recordView.findViewById(Res.id("thee_ope_record_ll_control"));
        // The save button is hidden in save-hidden mode or during a recording, and the provider
        // button gets the record URL. Otherwise schemeBlank reflects whether the scheme has a
        // stored duration.
        if (saveHidden || recording) {
            saveLayout.setVisibility(View.GONE);
            DLLImplApk.singleton().getProvider().fabReset(getRecordUrl());
        } else {
            schemeBlank = TextUtils.isEmpty(GameTool.getInstance().getClicker().getEventProvider().getScheme().singleDuration);
            DLLImplApk.singleton().getProvider().fabReset("");
        }
        // Runs on every call; setOnTouchListener replaces the previous listener on the same view.
        setDragListener(controlLayout, windowManager);
        touchSlop = ViewConfiguration.get(DLLImplApk.singleton().getProvider().gameActivity()).getScaledTouchSlop();
        // The handler is created last, so any scheduleRetract call before the first show is a
        // no-op.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Measures within the content size and clamps x only when the right edge plus a 200dp margin
     * reaches the content width. Content 1080, width 500, x 700 and 200dp = 600 px give 1800 ≥
     * 1080, so x becomes min(700, 580) = 580, or 520 when shifted by a further 20dp.
     */
    public final void adjustToScreen(boolean animated) {
        if (recordView == null) {
            return;
        }
        recordView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.AT_MOST));
        if (FloatingControlRecord.recordLayoutParams.x + recordView.getMeasuredWidth() + DLLRes.dip2px(200) >= contentWidth) {
            recordLayoutParams.x = Math.max(0, Math.min(FloatingControlRecord.recordLayoutParams.x,
                    contentWidth - recordView.getMeasuredWidth()));
            if (animated) {
                recordLayoutParams.x = recordLayoutParams.x - DLLRes.dip2px(20);
            }
            try {
                windowManager.updateViewLayout(recordView, recordLayoutParams);
            } catch (Throwable e) {
                AlLog.e(e, "this is a clicker measure exception: %s", e.getMessage());
            }
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The content view's new bounds become the content size, and the shared position is
        // clamped to keep the whole panel inside it; any exception is ignored.
        this.contentWidth = right - left;
        this.contentHeight = bottom - top;
        try {
            if (recordView != null && FloatingControlRecord.recordLayoutParams != null) {
                recordLayoutParams.x = Math.max(0, Math.min(FloatingControlRecord.recordLayoutParams.x,
                        contentWidth - recordView.getWidth()));
                recordLayoutParams.y = Math.max(0, Math.min(FloatingControlRecord.recordLayoutParams.y,
                        contentHeight - recordView.getHeight()));
            }
            if (recordView != null && recordView.isAttachedToWindow()) {
                windowManager.updateViewLayout(recordView, FloatingControlRecord.recordLayoutParams);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * In the wait state only the countdown and divider show. Otherwise both are hidden, and with a
     * started loop and a positive loopTime the loop counter shows loopTime - currentLoopTime and
     * loopTime, e.g. 3 and 5 for loopTime 5 and currentLoopTime 2.
     */
    public void updateCountdown(boolean timerWaitState, String waitString, boolean loopStarted, int loopTime, int currentLoopTime) {
        if (timerWaitState) {
            countdownText.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
            int formatRes = Res.string("thee_ope_clicker_execute_count_down");
            countdownText.setText(DLLRes.getString(formatRes, waitString));
        } else {
            countdownText.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
            if (loopStarted && loopTime > 0) {
                clickTimesLayout.setVisibility(View.VISIBLE);
                lineView.setVisibility(View.VISIBLE);
                int formatRes = Res.string("thee_ope_clicker_execute_already_time");
                alreadyText.setText(DLLRes.getString(formatRes, loopTime - currentLoopTime));
                formatRes = Res.string("thee_ope_clicker_execute_need_time");
                needText.setText(DLLRes.getString(formatRes, loopTime));
            }
        }
    }

    /**
     * Full-screen guide overlay; the first tap hides the first step and moves on to showTipNext.
     */
    public final void showGuide(Activity activity) {
        guideView = (RelativeLayout) DLLRes.inflate(
                activity, Res.layout("thee_ope_clicker_record_guide"));
        WindowManager.LayoutParams params = DLLImplApk.singleton().getProvider().getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        windowManager.addView(guideView, params);
        LinearLayout llGuide = guideView.findViewById(Res.id("thee_ope_record_guide_ll"));
        llGuide.setVisibility(View.VISIBLE);
        guideView.setOnClickListener(v -> {
            llGuide.setVisibility(View.GONE);
            guideView.findViewById(Res.id("thee_ope_record_out_guide_bg")).setVisibility(View.GONE);
            showTipNext(activity, guideView);
        });
    }

    /**
     * Second guide step. Its tap stores false under the guide key so the guide is skipped next
     * time, removes the guide, then adds the panel at the persisted position and adds the tip bar.
     */
    public final void showTipNext(Activity activity, RelativeLayout guideView) {
        guideView.findViewById(Res.id("thee_ope_clicker_record_close_ll")).setVisibility(View.VISIBLE);
        guideView.findViewById(Res.id("thee_ope_record_tip_known_contary")).setVisibility(View.GONE);
        guideView.findViewById(Res.id("thee_ope_record_tip_known")).setVisibility(View.VISIBLE);
        guideView.findViewById(Res.id("thee_ope_record_guide_line_next")).setVisibility(View.VISIBLE);
        guideView.findViewById(Res.id("thee_ope_click_guide_iv_triangle")).setVisibility(View.VISIBLE);
        guideView.findViewById(Res.id("thee_ope_click_guide_iv_dot")).setVisibility(View.VISIBLE);
        guideView.setOnClickListener(v -> {
            SdkPreference.set(guideViewKey, false);
            try {
                windowManager.removeView(guideView);
            } catch (Throwable te) {
                AlLog.e(te, "this is a clicker tipNextView exception: %s", te.getMessage());
            }
            recordLayoutParams = createLayoutParams(false);
            windowManager.addView(recordView, recordLayoutParams);
            showTipView(activity);
        });
    }

    /**
     * Full-width bar at the bottom, hidden straight after it is added; a drag shows it.
     */
    public final void showTipView(Activity activity) {
        tipView = (LinearLayout) DLLRes.inflate(
                activity, Res.layout("thee_ope_clicker_record_tip_view"));
        closeText = tipView.findViewById(Res.id("thee_ope_clicker_drag_close_tv"));
        closeIcon = tipView.findViewById(Res.id("thee_ope_clicker_drag_close_ic"));
        closeView = tipView.findViewById(Res.id("thee_ope_clicker_close_view"));
        WindowManager.LayoutParams params = DLLImplApk.singleton().getProvider().getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        try {
            windowManager.addView(tipView, params);
            setTipVisibility(View.GONE);
        } catch (Throwable throwable) {
            AlLog.e(throwable, "this is a clicker tipView exception: %s", throwable.getMessage());
        }
    }

    public final void setTipVisibility(int visibility) {
        tipView.setVisibility(visibility);
    }

    /**
     * The listener keeps the panel position and the raw touch point from ACTION_DOWN; every later
     * move is measured from them.
     */
    public final void setDragListener(ViewGroup viewGroup, WindowManager windowManager) {
        viewGroup.setOnTouchListener(new View.OnTouchListener() {
            public int startParamX;
            public int startParamY;
            public float touchDownX;
            public float touchDownY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the gesture detector first, so taps are recognised even
                // though this listener consumes the events.
                gestureDetector.onTouchEvent(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startParamX = FloatingControlRecord.recordLayoutParams.x;
                        startParamY = FloatingControlRecord.recordLayoutParams.y;
                        touchDownX = event.getRawX();
                        touchDownY = event.getRawY();
                        // Returning true for ACTION_DOWN is what makes the view deliver the
                        // following move and up events.
                        return true;
                    case MotionEvent.ACTION_UP:
                        int[] location = new int[2];
                        controlLayout.getLocationOnScreen(location);
                        int controlX = location[0];
                        // Left-aligned when the control's screen x lies in [0, contentWidth/2]:
                        // with content 1080, x 400 is left and x 600 is right, and a negative x
                        // counts as right.
                        leftAligned = controlX >= 0 && controlX <= contentWidth / 2;

                        // The whole panel is tested against the close target; a drop on the target
                        // does not update the saved position.
                        boolean close = viewsOverlap(FloatingControlRecord.this.recordView, closeView);
                        if (!close) {
                            savedX = FloatingControlRecord.recordLayoutParams.x;
                            savedY = FloatingControlRecord.recordLayoutParams.y;
                        }
                        if (!canDrag && timing) {
                            cancelRetract();
                            canDrag = true;
                        }
                        // A hidden tip bar means no drag showed it (a tap, or a drag during an
                        // active recording), so the release does nothing more.
                        if (tipView.getVisibility() == View.GONE) {
                            return false;
                        }
                        if (close) {
                            // Closing a recording that is unsaved or modified opens the quit
                            // dialog instead of stopping at once.
                            if (recording() && (!SaveSchemeProvider.schemeSaved || GameTool.getInstance().getClicker().isModified())) {
                                new SaveSchemeProvider().showQuitDialog(SaveSchemeProvider.MODE_DOWN, true);
                                tipView.setVisibility(View.GONE);
                            } else {
                                GameTool.getInstance().getClicker().stopRecording(true);
                                ImplEventReport.reportFloatClick(Res.string("thee_ope_event_clicker_str_close_drag"));
                            }
                        } else {
                            tipView.setVisibility(View.GONE);
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int deltaX = (int) (event.getRawX() - touchDownX);
                        int deltaY = (int) (event.getRawY() - touchDownY);
                        // Moves within the touch slop are treated as part of a tap and change
                        // nothing.
                        if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                            // The first drag move while timing expands a collapsed panel.
                            // removeCallbacksAndMessages then clears every handler post, including
                            // the collapse that cancelRetract just armed.
                            if (canDrag && timing) {
                                canDrag = false;
                                boolean retracted = retractScheduled;
                                cancelRetract();
                                if (retracted) {
                                    adjustToScreen(true);
                                }
                                handler.removeCallbacksAndMessages(null);
                            }
                            // The position update is posted to the panel's queue and skipped if
                            // dismiss has nulled the panel by then. The clamp keeps the panel
                            // inside the content: content width 1080, panel width 400, start x 900
                            // and delta 300 give 1200, clamped to 680.
                            recordView.post(() -> {
                                if (recordView == null) {
                                    return;
                                }
                                int newX = startParamX + deltaX;
                                int newY = startParamY + deltaY;
                                int maxX = contentWidth - recordView.getWidth();
                                int maxY = contentHeight - recordView.getHeight();
                                int clampedX = Math.max(0, Math.min(newX, maxX));
                                int clampedY = Math.max(0, Math.min(newY, maxY));
                                recordLayoutParams.x = clampedX;
                                recordLayoutParams.y = clampedY;
                                windowManager.updateViewLayout(recordView, recordLayoutParams);
                            });
                            // The close target is offered only when no recording is active or a
                            // recording has finished, and it is highlighted while the panel
                            // overlaps it.
                            if (!recording || finishing) {
                                tipView.setVisibility(View.VISIBLE);
                                if (viewsOverlap(recordView, closeView)) {
                                    closeText.setTextColor(DLLRes.getColor(Res.color("thee_ope_impl_color_primary")));
                                    closeIcon.setBackground(DLLRes.getDrawable(Res.drawable("thee_ope_clicker_drag_close_ic_red")));
                                } else {
                                    closeText.setTextColor(DLLRes.getColor(Res.color("thee_ope_impl_color_ffffff")));
                                    closeIcon.setBackground(DLLRes.getDrawable(Res.drawable("thee_ope_clicker_drag_close_ic")));
                                }
                            }
                        }
                        return true;
                }
                // Other actions, such as a cancel, are not consumed.
                return false;
            }
        });
    }

    /**
     * GONE views never match, and the strict comparisons mean a touch exactly on an edge misses.
     */
    public final boolean isPointInView(float touchX, float touchY, View targetView) {
        if (targetView.getVisibility() == View.GONE) {
            return false;
        }
        int[] location = new int[2];
        targetView.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];
        return touchX > viewX && touchX < viewX + targetView.getWidth()
                && touchY > viewY && touchY < viewY + targetView.getHeight();
    }

    /**
     * Rectangles that only share an edge do not count as overlapping.
     */
    public final boolean viewsOverlap(View view, View targetView) {
        // Get the location of the first view on the screen
        int[] location1 = new int[2];
        view.getLocationOnScreen(location1);
        int x1 = location1[0];
        int y1 = location1[1];
        int width1 = view.getWidth();
        int height1 = view.getHeight();

        // Get the location of the target view on the screen
        int[] location2 = new int[2];
        targetView.getLocationOnScreen(location2);
        int x2 = location2[0];
        int y2 = location2[1];
        int width2 = targetView.getWidth();
        int height2 = targetView.getHeight();

        // Check if the two rectangles intersect
        return x1 < x2 + width2 && x1 + width1 > x2 && y1 < y2 + height2 && y1 + height1 > y2;
    }

    /**
     * Reports the finishing flag, which prepareFinish sets and dismiss clears.
     */
    public static boolean hasSaved() {
        return finishing;
    }

    /**
     * Destroying persists the position and removes every window. Otherwise the panel is only
     * hidden, and the three pause and finish flags are reset on both paths.
     */
    public void dismiss(boolean destroy) {
        if (destroy) {
            SdkPreference.set("clicker_record_Floating_x", savedX);
            SdkPreference.set("clicker_record_Floating_y", savedY);
            try {
                if (recordView != null) {
                    // recordView is nulled before removal so that drag updates still queued on the
                    // panel return early.
                    RelativeLayout view = recordView;
                    recordView = null;
                    windowManager.removeView(view);
                }
                if (tipView != null) {
                    windowManager.removeView(tipView);
                }
            } catch (Throwable throwable) {
                AlLog.e(throwable, "this is a clicker removeView group exception: %s", throwable.getMessage());
            }
            // The guide is removed in its own try so a failure there cannot skip the flag resets
            // below.
            try {
                if (guideView != null) {
                    windowManager.removeView(guideView);
                }
            } catch (Throwable throwable) {
                AlLog.e(throwable, "this is a clicker removeView guide exception: %s", throwable.getMessage());
            }
            // Only a destroy clears recording and schemeBlank.
            recording = false;
            schemeBlank = false;
            DLLImplApk.singleton().getProvider().gameActivity()
                    .findViewById(android.R.id.content).removeOnLayoutChangeListener(this);
        } else {
            if (recordView != null) {
                recordView.setVisibility(View.GONE);
            }
        }
        finishing = false;
        stopped = false;
        paused = false;
    }

    /**
     * Does nothing unless recording. The base is reset to now, so counting always restarts from
     * zero; continueProgress only decides whether the panel is re-fitted.
     */
    public void startTimer(boolean continueProgress) {
        if (!recording) {
            return;
        }
        timer.setVisibility(View.VISIBLE);
        lineView.setVisibility(View.VISIBLE);
        timer.setBase(SystemClock.elapsedRealtime());
        timer.setFormat("%s");
        timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            public boolean timeUp;

            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Splits the elapsed milliseconds into fields: 3,725,000 ms gives h = 1, m = 2, s
                // = 5 and "01:02:05".
                long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                int h = (int) (time / 3600000);
                int m = (int) (time - h * 3600000) / 60000;
                int s = (int) (time - h * 3600000 - m * 60000) / 1000;
                String hh = h < 10 ? "0" + h : h + "";
                String mm = m < 10 ? "0" + m : m + "";
                String ss = s < 10 ? "0" + s : s + "";
                // From 23:59:59 onward the text is pinned there and the recording is reset on each
                // tick that arrives; the toast and the provider reset happen only on the first
                // such tick.
                if (h > 23 || (h == 23 && m > 59) || (h == 23 && m == 59 && s >= 59)) {
                    if (!timeUp) {
                        timeUp = true;
                        schemeBlank = false;
                        DLLImplApk.singleton().getProvider().fabReset(getRecordUrl());
                        DLLToast.showToastResource(Res.string("thee_ope_clicker_record_up_time_limit"));
                    }
                    timer.stop();
                    timer.setText("23:59:59");
                    resetRecord();
                    return;
                }
                // Normal text updates stop once the limit has been reached.
                if (!timeUp) {
                    chronometer.setText(hh + ":" + mm + ":" + ss);
                }
            }
        });
        scheduleRetract();
        timer.start();
        startText.setText(Res.string("thee_ope_clicker_finish"));
        startIcon.setImageResource(Res.drawable("thee_ope_click_finish_icon"));
        if (continueProgress) {
            adjustToScreen(true);
        }
        // Set after the collapse was posted; the posted runnable reads timing only when it runs,
        // three seconds later.
        timing = true;
    }
}
