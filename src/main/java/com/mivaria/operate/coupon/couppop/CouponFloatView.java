/*
 * Builds and manages a floating coupon list panel added on top of the activity's decor view. It
 * has a bar for dragging the panel, bottom-corner handles for resizing it, and a first-run guide
 * overlay added through the WindowManager. show parses the "coupons" array into the coupons list.
 * On the first call it inflates the layout, restores the saved size and position from
 * SdkPreference, and attaches the view; later calls made while showing is set only refresh the
 * list. Dragging and resizing write the new position and size back, so the next build restores
 * them. Tapping a row copies its code to the clipboard.
 */
package com.mivaria.operate.coupon.couppop;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivaria.operate.coupon.couppop.adapter.CouponListAdapter;
import com.mivaria.operate.extension.fab.LayoutParamUtils;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponFloatView  {

    /**
     * Static, so it holds the params from the latest build. show sets its width and height to the
     * usable screen size, making floatView a full-size container with the list panel placed inside
     * it.
     */
    public static WindowManager.LayoutParams floatLayoutParams;
    public Activity activity;
    /**
     * The activity window's decor view; floatView is added to and removed from it, so the panel
     * lives in that activity's view tree.
     */
    public ViewGroup decorView;

    //窗口管理器
    public WindowManager windowManager;

    /**
     * floatView is the full-size container inflated in show. guideView is the first-run overlay,
     * added separately through windowManager.
     */
    public RelativeLayout floatView;
    public RelativeLayout guideView;

    public LinearLayout listContainer;
    /**
     * The movable and resizable panel inside floatView, positioned with setX and setY.
     */
    public RelativeLayout rootLayout;

    public ListView listView;
    public ClipboardManager clipboardManager;
    public ProgressBar progressBar;
    public View progressOverlay;

    /**
     * The same list object is handed to the main adapter and the guide adapter, so edits are
     * followed by notifyDataSetChanged.
     */
    public List<CouponListAdapter.CouponEntity> coupons;

    /**
     * Usable size taken in show; both touch listeners clamp the panel to it.
     */
    public int screenWidth, screenHeight;
    /**
     * Static flag, set after floatView is attached and cleared by close. show uses it to choose
     * between a refresh and a full build, and CouponFloat.refresh reads it.
     */
    public static boolean showing;

    public CouponListAdapter adapter;
    public int orientation;

    /**
     * When absent, the value defaults to true, so the guide appears on the first build and the key
     * is then set false.
     */
    public static final String GUIDE_KEY = "KEY_COUPON_FLOAT_GUIDE_VIEW";

    /**
     * Saved panel position, stored as the float X and Y of rootLayout.
     */
    public final String keyX = "coupon_float_x";
    public final String keyY = "coupon_float_y";

    /**
     * Saved panel size in pixels.
     */
    public final String keyWidth = "coupon_float_width";
    public final String keyHeight = "coupon_float_height";
    /**
     * rootLayout's own params object, taken in show. The resize listener edits the params of the
     * view it is attached to, which is rootLayout, so saveSize reads the resized values here.
     */
    public RelativeLayout.LayoutParams listLayoutParams;

    /**
     * Attaches to rootLayout a listener that resizes the panel when a press starts near its
     * bottom-left or bottom-right corner. Width is clamped to 226–270 dp and height to 134–226 dp,
     * and the panel is kept inside the usable screen. The listener returns true for every event,
     * so touches on the panel do not reach views beneath it.
     */
    private void setResizeListener() {
        View.OnTouchListener listener = new View.OnTouchListener() {

            //用户点击左右缩放边缘 左右圆点的偏移量
            private final int touchSlop = Res.dip2px(35);
            // At 0 dp, any change in offset of one pixel or more triggers a resize step.
            private final int moveThreshold = Res.dip2px(0);
            // Offsets applied in the previous step; new offsets are compared against them.
            private int lastDx = 0;
            private int lastDy = 0;

            private final int minWidth = Res.dip2px(226);
            private final int minHeight = Res.dip2px(134);
            private final int maxWidth = Res.dip2px(270);
            private final int maxHeight = Res.dip2px(226);

            //重置起始点
            private int downX,downY;
            //视图在屏幕上的边界坐标 l,t,r,b
            private final int[] edgeBounds = new int[4];
            // Bottom edge of the view in screen coordinates, the same value as edgeBounds[3].
            private int bottomY;
            private boolean nearRight;
            private boolean nearLeft;

            private boolean dragging = false;

            // A press is a corner hit when it is within touchSlop above the bottom edge and within
            // touchSlop of the left or right edge. For example, if touchSlop is 105 px, the view
            // is 600 px wide at left 100, and its bottom is 900, then a press at (650, 820) passes
            // 650 >= 595 and 820 >= 795 and sets nearRight.
            private boolean checkCornerTouch(int touchX, int touchY, View view) {

                // 响应区域为，右下角内侧范围（左右边界下偏上） 和 左下角内侧范围（左右边界下偏上）
                nearRight = touchX >= (edgeBounds[0] + view.getWidth()) - touchSlop && touchY >= bottomY - touchSlop; //右下
                nearLeft = touchX <= edgeBounds[0] + touchSlop && touchY >= bottomY - touchSlop; //左下
                return nearRight || nearLeft;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int dx, dy;
                switch (event.getAction()) {
                    // Bounds and flags are recomputed on every press, so whether a gesture resizes
                    // is decided once, at its start.
                    case MotionEvent.ACTION_DOWN:
                        nearRight = false;
                        nearLeft = false;
                        //重置视图在屏幕上的边界坐标
                        v.getLocationOnScreen(edgeBounds);
                        // getLocationOnScreen fills only the first two slots, so right and bottom
                        // are derived from the view's size.
                        edgeBounds[2] = edgeBounds[0] + v.getWidth();
                        edgeBounds[3] = edgeBounds[1] + v.getHeight();
                        //点击开始的坐标位置
                        downX = (int) event.getRawX();
                        downY = (int) event.getRawY();

                        bottomY = edgeBounds[1] + v.getHeight();
                        dragging = checkCornerTouch(downX, downY, v);

                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (!dragging) {
                            break;
                        }
                        // Gives the list container its pressed state for as long as the resize
                        // lasts.
                        listContainer.setPressed(true);
                        int curRawX = (int) event.getRawX();
                        int curRawY = (int) event.getRawY();
                        // downX and downY move to the current point after each applied step, so dx
                        // and dy are offsets since the last step, not since the press.
                        dx = curRawX - downX;
                        dy = curRawY - downY;

                        if ((Math.abs(dx - lastDx) > moveThreshold) || (Math.abs(dy - lastDy) > moveThreshold)) {
                            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

                            // A left-corner drag widens the panel when the finger moves left; a
                            // right-corner drag widens it when the finger moves right. For
                            // example, width 700 px with dx -20 on the left corner gives 720, then
                            // clamped to the min and max. Height grows with downward movement at
                            // either corner.
                            int newWidth = Math.min(Math.max(nearLeft ? (layoutParams.width - dx) : (layoutParams.width + dx),  minWidth), maxWidth);
                            int newHeight = Math.min(Math.max(layoutParams.height + dy, minHeight), maxHeight);
                            // Kept so a left resize can shift the panel by exactly the width
                            // change, or be undone.
                            final int oldWidth = layoutParams.width;

                            layoutParams.width = newWidth;
                            layoutParams.height = newHeight;

                            // 左侧拉伸时需要偏移
                            if (nearLeft) {
                                // 防止越界
                                if ((edgeBounds[2] - newWidth) > 0) {
                                    // Moves the left margin by the growth so the right edge stays
                                    // put while the left edge follows the finger. For example,
                                    // growing from 700 to 720 px moves the margin 20 px left. This
                                    // is applied only when the new left edge, right minus
                                    // newWidth, stays right of x = 0.
                                    listLayoutParams.leftMargin -= newWidth - oldWidth;
                                } else {
                                    // 越界就置回
                                    layoutParams.width = oldWidth;
                                }
                            }

                            //右边界越界
                            if (nearRight) {
                                // Shrinks the width so the right edge stops at screenWidth.
                                if ((edgeBounds[0] + newWidth) > screenWidth) {
                                    layoutParams.width = screenWidth - edgeBounds[0];
                                }
                            }

                            //防止底边界越界
                            if ((edgeBounds[1] + newHeight) > screenHeight) {
                                layoutParams.height = screenHeight - edgeBounds[1];
                            }

                            //改完后重新赋值
                            v.setLayoutParams(layoutParams);
                            //将当前的位置给移动前，为下一次计算位移做准备
                            downX = curRawX;
                            downY = curRawY;

                            // Stored only when a step is applied, so movements below the threshold
                            // build up until they pass it.
                            lastDx = dx;
                            lastDy = dy;
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Only a corner gesture saves, so ordinary taps on the panel leave the
                        // stored size alone.
                        if (dragging) {
                            saveSize();
                        }
                        dragging = false;
                        listContainer.setPressed(false);
                        break;

                    default:
                        break;
                }
                // 消费所有触摸事件
                return true;
            }

        };

        // The same view whose layout params the listener edits.
        rootLayout.setOnTouchListener(listener);
    }

    /**
     * Stores the width and height in pixels, then the current X and Y.
     */
    private void saveSize() {
        SdkPreference.set(keyWidth, listLayoutParams.width);
        SdkPreference.set(keyHeight, listLayoutParams.height);
        savePosition();
    }

    private void savePosition() {
        //记录位置信息
        SdkPreference.set(keyX, rootLayout.getX());
        SdkPreference.set(keyY, rootLayout.getY());
    }

    /**
     * showing is cleared first, so a later CouponFloat.refresh does not touch a closed panel. Each
     * view is removed only while attached, and through the same parent or manager that added it.
     * Clearing coupons means the next show starts from an empty list.
     */
    public void close() {
        try{
            showing = false;
            if(floatView != null && floatView.isAttachedToWindow()){
                decorView.removeView(floatView);
            }
            coupons.clear();
            if(guideView != null && guideView.isAttachedToWindow()){
                windowManager.removeView(guideView);
            }
        }catch (Throwable t){
            AlLog.e(t," exception: %s", t.getMessage());
        }
    }

    /**
     * data must be non-null; CouponFloat checks this. "isAdd" true keeps the existing coupons and
     * puts the new batch in front. Otherwise the list is replaced.
     */
    public void show(Activity activity,JSONObject data) {
        boolean add = false;
        JSONArray jsonArray = data.optJSONArray("coupons");
        add = data.optBoolean("isAdd");
        if(coupons == null){
            coupons = new ArrayList<>();
        }else {
            if(!add){
                coupons.clear();
            }
        }
        try {

            if (jsonArray != null) {
                // Walking backwards and inserting at index 0 keeps the array's order while placing
                // the batch ahead of older entries. For example, with existing [C] and array [A,
                // B], B is inserted to give [B, C], then A to give [A, B, C].
                for (int i = jsonArray.length() - 1; i >= 0; i--) {
                    CouponListAdapter.CouponEntity entity = new CouponListAdapter.CouponEntity();
                    // An element that is not a JSONObject throws and is logged below. Elements
                    // after it in the array are already inserted; earlier ones are skipped.
                    JSONObject obj = (JSONObject) jsonArray.get(i);
                    entity.title = obj.optString("title");
                    entity.code = obj.optString("code");
                    coupons.add(0,entity);
                }
            }
        }catch (Throwable th){
            AlLog.e(th," exception: %s", th.getMessage());
        }

        // Refresh path: the adapter is notified, and the spinner and overlay stay up for 500 ms.
        // After an add, the list then scrolls to the top, where the new entries are. The activity
        // argument is not used on this path.
        if(showing){
            if(adapter != null){
                progressBar.setVisibility(View.VISIBLE);
                progressOverlay.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                final boolean finalAdd = add;
                // The no-argument Handler binds to the calling thread's looper, which is the UI
                // thread when called through CouponFloat.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        progressOverlay.setVisibility(View.GONE);
                        if(finalAdd && listView != null){
                            listView.setSelection(0);
                        }
                    }
                },500);
            }
            return;
        }
        // Full build: this runs when the panel is not currently showing.
        this.activity = activity;
        decorView = (ViewGroup) activity.getWindow().getDecorView();

        if(clipboardManager == null){
            clipboardManager = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        }

        Pair<Integer, Integer> size = LayoutParamUtils.getUsableSize(this.activity);
        screenWidth = size.first;
        screenHeight = size.second;
        AlLog.d("[FAB] couponList = " + coupons.size());
        orientation = activity.getResources().getConfiguration().orientation;

        floatView = (RelativeLayout) LayoutInflater.from(activity).inflate(Res.layout("thee_ope_coupon_float_view"), null);
        rootLayout = (RelativeLayout) floatView.findViewById(Res.id("thee_ope_coupon_float_rl_root"));

        listContainer = (LinearLayout) floatView.findViewById(Res.id("thee_ope_coupon_float_list_LL"));
        // initList depends on floatView and this.activity being set above.
        initList();

        ImageView iv_close = (ImageView) floatView.findViewById(Res.id("thee_ope_coupon_float_close"));
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        LinearLayout moveBar = (LinearLayout) floatView.findViewById(Res.id("thee_ope_coupon_float_move_bar"));

        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        floatLayoutParams = LayoutParamUtils.createLayoutParams(this.activity);
        floatLayoutParams.width = screenWidth;
        floatLayoutParams.height = screenHeight;

        listLayoutParams = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
        // Defaults of 270 x 226 dp match the resizer's maximum size.
        listLayoutParams.width = SdkPreference.get(keyWidth, Res.dip2px(270));
        listLayoutParams.height = SdkPreference.get(keyHeight, Res.dip2px(226));

        // By default the panel is right-aligned with a 4 dp gap in portrait or 8 dp in landscape.
        // For example, with screenWidth 1080, width 810 and a 12 px gap, X is 258. The default top
        // is 168 dp in portrait and 8 dp in landscape.
        rootLayout.setX(SdkPreference.get(keyX, ((float) screenWidth - listLayoutParams.width - Res.dip2px(orientation == Configuration.ORIENTATION_PORTRAIT ? 4 : 8))));
        rootLayout.setY(SdkPreference.get(keyY, (float) Res.dip2px(orientation == Configuration.ORIENTATION_PORTRAIT ? 168 : 8)));

        try {
            // showing is set, and the guide shown, only after addView succeeds.
            decorView.addView(floatView, floatLayoutParams);
            UserCenterNewHandler.dismissUserCenter(this.activity);
            showing = true;
            showGuide(activity);
        } catch (Throwable t) {
            AlLog.e(t, " exception: %s", t.getMessage());
        }

        // Listeners are attached even when attaching the view failed.
        setMoveListener(moveBar);
        setResizeListener();
    }

    private void initList() {
        listView = (ListView) floatView.findViewById(Res.id("thee_ope_coupon_float_list"));
        adapter = new CouponListAdapter(activity, coupons);
        listView.setAdapter(adapter);
        progressBar = (ProgressBar) floatView.findViewById(Res.id("thee_ope_coupon_float_progressBar"));
        progressOverlay = floatView.findViewById(Res.id("thee_ope_coupon_float_progressBar_overlay"));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //复制
                coupons.get(position).copyEnabled = true;
                Toast.makeText(CouponFloatView.this.activity, Res.string("thee_ope_coupon_float_copy_tip"), Toast.LENGTH_SHORT).show();
                copyToClipboard(coupons.get(position).code);
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void copyToClipboard(String code) {
        ClipData clip = ClipData.newPlainText("text", code);
        clipboardManager.setPrimaryClip(clip);
    }

    /**
     * Adds a multi-step overlay the first time a panel is built. The flag is set false before
     * inflating, so the guide never appears twice, even if building it fails. Taps on the overlay
     * background and on the list overlay both advance it.
     */
    private void showGuide(Activity activity) {
        //首次进入 展示引导
        boolean guideShow = SdkPreference.get(GUIDE_KEY, true);

        if(!guideShow){
            return;
        }
        SdkPreference.set(GUIDE_KEY, false);
        guideView = (RelativeLayout) LayoutInflater.from(activity).inflate(Res.layout("thee_ope_coupon_float_view_guide"), null);
        View guideRootLayout = guideView.findViewById(Res.id("thee_ope_coupon_float_guide_rl_root"));
        View guide_bg = guideView.findViewById(Res.id("thee_ope_coupon_float_guide_bg"));
        View guide_bg2 = guideView.findViewById(Res.id("thee_ope_coupon_float_guide_bg2"));

        //列表
        View guide_list_ll = guideRootLayout.findViewById(Res.id("thee_ope_coupon_float_guide_list_LL"));
        guide_list_ll.setEnabled(false);

        //可触摸区域
        View guide_list_overlay = guideRootLayout.findViewById(Res.id("thee_ope_coupon_float_guide_overlay"));
        View guide_finger = guideView.findViewById(Res.id("thee_ope_coupon_float_guide_finger"));
        View guide_copy = guideView.findViewById(Res.id("thee_ope_coupon_float_guide_copy_tips_ll"));
        View guide_copy_iv = guide_copy.findViewById(Res.id("thee_ope_coupon_float_guide_iv_copy_tips"));
        View guide_traction_iv = guide_copy.findViewById(Res.id("thee_ope_coupon_float_guide_iv_traction_tips"));

        View guide_move = guideView.findViewById(Res.id("thee_ope_coupon_float_guide_move_tips_ll"));
        View guide_stroke = guideView.findViewById(Res.id("thee_ope_coupon_float_guide_list_stroke"));
        ListView guideListView = (ListView) guideRootLayout.findViewById(Res.id("thee_ope_coupon_guide_float_list"));
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) guideRootLayout.getLayoutParams();
        params.width=  listLayoutParams.width;
        params.height = listLayoutParams.height;
        // Places the guide list at the default offsets rather than the saved X and Y, so it lines
        // up with the panel only when the panel has not been moved.
        params.topMargin = Res.dip2px(orientation == Configuration.ORIENTATION_PORTRAIT ? 168 : 8);
        params.rightMargin = Res.dip2px(orientation == Configuration.ORIENTATION_PORTRAIT ? 4 : 8);
        guideListView.setAdapter(new CouponListAdapter(this.activity, coupons));

        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advanceGuide(guide_bg, guide_bg2, guide_copy, guide_copy_iv, guide_traction_iv, guide_move, guide_list_overlay, guide_stroke, guide_list_ll, guide_finger);
            }
        });
        guide_list_overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advanceGuide(guide_bg, guide_bg2, guide_copy, guide_copy_iv, guide_traction_iv, guide_move, guide_list_overlay, guide_stroke, guide_list_ll, guide_finger);
            }
        });

        // The guide gets its own full-size params and goes through windowManager, not decorView,
        // which is why close removes it there.
        WindowManager.LayoutParams layoutParams = LayoutParamUtils.createLayoutParams(activity);

        layoutParams.width = screenWidth;
        layoutParams.height = screenHeight;
        windowManager.addView(guideView, layoutParams);

    }

    /**
     * The current step is read from view visibility rather than a counter. If the copy tip is
     * visible, the guide moves to the move tip. If the move tip is visible, it shows the finger
     * and copy tips and enables the list. Otherwise the overlay is removed.
     */
    private void advanceGuide(View guide_bg, View guide_bg2, View guide_copy, View guide_copy_iv, View guide_traction_iv, View guide_move, View guide_list_overlay, View guide_stroke, View guide_list_ll, View guide_finger) {
        if(guide_copy_iv.getVisibility() == View.VISIBLE){
            //显示第二个引导项:移动功能演示
            guide_copy.setVisibility(View.GONE);
            guide_copy_iv.setVisibility(View.GONE);
            guide_move.setVisibility(View.VISIBLE);
            guide_stroke.setVisibility(View.GONE);
            guide_bg.setVisibility(View.GONE);
            guide_bg2.setVisibility(View.VISIBLE);
        }else if(guide_move.getVisibility() == View.VISIBLE){
            //显示第三个引导项 滑动+复制粘贴
            guide_finger.setVisibility(View.VISIBLE);
            guide_move.setVisibility(View.GONE);
            guide_copy.setVisibility(View.VISIBLE);
            guide_list_ll.setEnabled(true);
            guide_stroke.setVisibility(View.VISIBLE);
            guide_traction_iv.setVisibility(View.VISIBLE);
            guide_bg.setVisibility(View.VISIBLE);
            guide_bg2.setVisibility(View.GONE);

        }else{
            windowManager.removeView(guideView);
        }
    }

    /**
     * Moves rootLayout while the given bar is dragged and saves the position when the finger
     * lifts. Every event is logged.
     */
    private void setMoveListener(ViewGroup view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AlLog.e("[FAB] operate:-- %s",event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // 计算触摸移动的距离
                        float deltaX = event.getRawX() - downX;
                        float deltaY = event.getRawY() - downY;

                        // 计算视图的新位置
                        int newX = (int) (rootLayout.getX() + deltaX);
                        int newY = (int) (rootLayout.getY() + deltaY);

                        // 限制视图在屏幕范围内移动
                        if (newX < 0) {
                            newX = 0;
                        }
                        else if (newX + rootLayout.getWidth() > screenWidth) {
                            newX = screenWidth - rootLayout.getWidth();
                        }

                        if (newY < 0) {
                            newY = 0;
                        }
                        else if (newY + rootLayout.getHeight() > screenHeight) {
                            newY = screenHeight - rootLayout.getHeight();
                        }

                        // 更新浮动视图的位置
                        rootLayout.setX(newX);
                        rootLayout.setY(newY);

                        // 更新初始触摸位置
                        downX = event.getRawX();
                        downY = event.getRawY();

                        return true;
                    case MotionEvent.ACTION_UP:
                        savePosition();
                        return true;
                    // Other actions return false and are not consumed.
                    default:
                        return false;
                }
            }
        });
    }
}
