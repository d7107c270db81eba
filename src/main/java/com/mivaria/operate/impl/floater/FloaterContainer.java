/*
 * Hosts app content in a floating overlay window that can be dragged, pinch-resized and tucked
 * against or past the screen edges. Two windows move together: this container, which holds the
 * content, and a larger cover view whose extra margin band on every side carries edge handles and
 * shows a snapshot bitmap while the content is hidden or being resized. Both sets of window params
 * use centre gravity and share x and y, so positions are offsets from the screen centre.
 * attachContent adds both windows and routes touches from either of them into
 * FloaterTouchListener. Every drag release, scale end and configuration change ends in snapToEdge,
 * which picks a resting place and animates both windows to it.
 */
package com.mivaria.operate.impl.floater;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.Size;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class FloaterContainer extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Width of the band around the visible area on each side. Every size below adds it twice, so
     * the cover window is margin larger than the container on every side. Taking dip2px as
     * returning its input for the example, margin is 40 and the small size comes to 170 by 260.
     */
    public static final int margin = DLLRes.dip2px(40.0F);
    public static final int smallWidth = DLLRes.dip2px(90.0F) + margin * 2;
    public static final int smallHeight = DLLRes.dip2px(180.0F) + margin * 2;
    public static final int mediumWidth = DLLRes.dip2px(144.0F) + margin * 2;
    public static final int mediumHeight = DLLRes.dip2px(305.0F) + margin * 2;
    public static final int largeWidth = DLLRes.dip2px(198.0F) + margin * 2;
    public static final int largeHeight = DLLRes.dip2px(430.0F) + margin * 2;
    /**
     * Compact and expanded are the wide pair used when fullMode is false; small, medium and large
     * are the tall sizes used when it is true.
     */
    public static final int compactWidth = DLLRes.dip2px(196.0F) + margin * 2;
    public static final int compactHeight = DLLRes.dip2px(90.0F) + margin * 2;
    public static final int expandedWidth = DLLRes.dip2px(348.0F) + margin * 2;
    public static final int expandedHeight = DLLRes.dip2px(161.0F) + margin * 2;

    /**
     * Chooses between the tall and the wide size range in initParams and computeSize, and stays
     * fixed for the object's life.
     */
    public final boolean fullMode;
    public final OnOperateClickListener clickListener;
    public final Size smallSize = new Size(smallWidth, smallHeight);
    public final Size mediumSize = new Size(mediumWidth, mediumHeight);
    public final Size largeSize = new Size(largeWidth, largeHeight);
    public final Size compactSize = new Size(compactWidth, compactHeight);
    public final Size expandedSize = new Size(expandedWidth, expandedHeight);

    /**
     * Fetched at the end of initParams. isPortrait, the screen-size getters and computeSize all
     * read it, so none of them may run before initParams.
     */
    public WindowManager windowManager;
    /**
     * The cover's width and height are set to the container's plus two margins wherever either is
     * resized, and their x and y are copied across wherever either moves.
     */
    public WindowManager.LayoutParams containerParams;
    public WindowManager.LayoutParams coverParams;
    public FloaterCoverView coverView;

    public FrameLayout contentContainer;
    public View touchArea;
    public RelativeLayout operateBar;
    /**
     * Set by attachContent and cleared by removeFloater; null means nothing is attached, which
     * dispatchTouch and the visibility swaps check for.
     */
    public View contentView;

    public MyScaleGestureDetector scaleDetector;
    public GestureDetector tapDetector;
    /**
     * True from onScaleBegin to onScaleEnd; while it is set, onTouch returns before its drag
     * handling.
     */
    public boolean scaling;
    /**
     * Set when a pinch begins and cleared only on the next ACTION_DOWN, so after a pinch a
     * remaining finger cannot drag the window until a new gesture starts.
     */
    public boolean scaleStarted;

    /**
     * snapToEdge cancels and replaces this set on each call. The edge-tap animators only cancel it
     * and run outside it.
     */
    public AnimatorSet animatorSet = new AnimatorSet();
    /**
     * Reused list for the one or two axis animators built in snapToEdge.
     */
    public final List<Animator> pendingAnimators = new ArrayList<>();
    /**
     * Milliseconds for every snap and edge-tap animation.
     */
    public final int animDuration = 100;
    /**
     * Held in a field so removeCallbacks receives the same Runnable instance that postDelayed
     * queued; a fresh method reference would not match it.
     */
    public final Runnable hideRunnable = this::hideOperateBar;

    /**
     * fullMode and the listener are stored before init runs, because initParams reads fullMode to
     * choose the starting size.
     */
    public FloaterContainer(Application application, boolean fullMode, OnOperateClickListener clickListener) {
        super(application);
        this.fullMode = fullMode;
        this.clickListener = clickListener;
        init(application);
    }

    /**
     * Static accessors that let FloaterTouchListener reach this container's state and methods
     * through an explicit instance.
     */
    public static void showOperateBarOf(FloaterContainer container) {
        container.showOperateBar();
    }

    public static int getScreenWidthOf(FloaterContainer container) {
        return container.getScreenWidth();
    }

    public static MyScaleGestureDetector getScaleDetector(FloaterContainer container) {
        return container.scaleDetector;
    }

    public static GestureDetector getTapDetector(FloaterContainer container) {
        return container.tapDetector;
    }

    public static boolean isScaling(FloaterContainer container) {
        return container.scaling;
    }

    public static boolean isScaleStarted(FloaterContainer container) {
        return container.scaleStarted;
    }

    public static WindowManager.LayoutParams getContainerParams(FloaterContainer container) {
        return container.containerParams;
    }

    public static AnimatorSet getAnimatorSet(FloaterContainer container) {
        return container.animatorSet;
    }

    public static void snapToEdgeOf(FloaterContainer container) {
        container.snapToEdge();
    }

    public static WindowManager.LayoutParams getCoverParams(FloaterContainer container) {
        return container.coverParams;
    }

    public static void updateWindowLayoutOf(FloaterContainer container) {
        container.updateWindowLayout();
    }

    public static FloaterCoverView getCoverView(FloaterContainer container) {
        return container.coverView;
    }

    public static int getScreenHeightOf(FloaterContainer container) {
        return container.getScreenHeight();
    }

    public static boolean setScaleStarted(FloaterContainer container, boolean scaleStarted) {
        container.scaleStarted = scaleStarted;
        return scaleStarted;
    }

    public static int getMargin() {
        return margin;
    }

    /********************* 生命周期 ********************/

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After a configuration change the size is recomputed at scale 1, so it clamps to the
        // range that fits the new screen height. The windows are then resized and snapped back
        // inside the new bounds. Scale 1 takes the minus-one branch in computeSize, so an
        // unclamped width shrinks by one pixel, for example 200 becomes 199.
        super.onConfigurationChanged(newConfig);
        Size newSize = computeSize(coverParams.width, 1);
        coverParams.width = newSize.getWidth();
        coverParams.height = newSize.getHeight();
        containerParams.width = newSize.getWidth() - margin * 2;
        containerParams.height = newSize.getHeight() - margin * 2;
        updateWindowLayout();
        snapToEdge();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // onScale runs inside MyScaleGestureDetector.onTouchEvent, the only time lastEvent is
        // non-null, so the event behind this step can be read here.
        MotionEvent event = ((MyScaleGestureDetector) detector).getLastEvent();
        // With fewer than two pointers the step is dropped. Returning true marks it as handled, so
        // the detector measures the next factor from here instead of accumulating.
        if (event.getPointerCount() < 2) {
            return true;
        }
        // The factor is relative to the previous handled step, so applying it to the current cover
        // width compounds across the pinch.
        Size newSize = computeSize(coverParams.width, detector.getScaleFactor());
        coverParams.width = newSize.getWidth();
        coverParams.height = newSize.getHeight();
        containerParams.width = newSize.getWidth() - margin * 2;
        containerParams.height = newSize.getHeight() - margin * 2;
        updateWindowLayout();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        scaleStarted = true;
        scaling = true;
        // During the pinch the window shows a still image. The content is captured into the cover,
        // the cover is shown, this view is made transparent and the content is hidden. If the
        // capture yields no data, the live content stays shown.
        captureContent(result -> {
            if (result.data() != null) {
                coverView.setCoverBitmap(result.data());
                if (coverView != null && contentView != null) {
                    coverView.setVisibility(VISIBLE);
                    setAlpha(0f);
                    contentView.setVisibility(GONE);
                }
            }
        });
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Clears scaling before snapping. snapToEdge brings the live content back unless the new
        // position hides the floater.
        scaling = false;
        snapToEdge();
    }

    /********************* 实现方法 ********************/

    public final void initViews(Application application) {
        // Inflates the floater layout directly into this FrameLayout and looks up its parts. The
        // cover view is built here but only gets its own window in attachContent.
        LayoutInflater inflater = DLLImplApk.singleton().getLayoutInflator(application);
        View view = inflater.inflate(Res.layout("thee_ope_floater_view"), this, true);

        coverView = new FloaterCoverView(application);
        contentContainer = view.findViewById(Res.id("thee_ope_fl_container"));
        touchArea = view.findViewById(Res.id("thee_ope_touch_area"));
        operateBar = view.findViewById(Res.id("thee_ope_rl_operate"));
        ImageView vFullScreen = view.findViewById(Res.id("thee_ope_iv_full_screen"));
        ImageView vClose = view.findViewById(Res.id("thee_ope_iv_close"));

        // Full-screen button: both windows are made invisible before the listener's secondary
        // action runs, and then the bar is hidden.
        vFullScreen.setOnClickListener(v -> {
            setVisibility(GONE);
            if (coverView != null) {
                coverView.setVisibility(GONE);
            }
            clickListener.onSecondaryClick();
            hideOperateBar();
        });

        vClose.setOnClickListener(v -> clickListener.onPrimaryClick());

        // The application's icon from its ApplicationInfo is used as the cover's handle image.
        Drawable drawable = getResources().getDrawable(application.getApplicationInfo().icon);
        coverView.setHandleDrawable(drawable);

        // The scale detector reports to this container's OnScaleGestureListener methods. The tap
        // detector only brings up the operate bar and receives events from mode 0 touch areas.
        scaleDetector = new MyScaleGestureDetector(application, this);
        tapDetector = new GestureDetector(application, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                showOperateBar();
                return super.onSingleTapUp(e);
            }
        });
    }

    /**
     * Pushes both param objects to their windows and is called after every change to either.
     * Exceptions, such as the one thrown when a view has no window yet, go to
     * ExceptionHandlerDelegate instead of propagating.
     */
    public final void updateWindowLayout() {
        try {
            windowManager.updateViewLayout(this, containerParams);
            windowManager.updateViewLayout(coverView, coverParams);
        } catch (Throwable e) {
            ExceptionHandlerDelegate.handleException(e);
        }
    }

    /**
     * Returns the larger reported dimension in portrait and the smaller in landscape, so the
     * result matches the current rotation whichever way DLLRes orders them. For 1080 by 2400 in
     * landscape this gives 1080.
     */
    public final int getScreenHeight() {
        int w = DLLRes.screenWidth();
        int h = DLLRes.screenHeight();
        return isPortrait() ? Math.max(w, h) : Math.min(w, h);
    }

    /**
     * Mirror of getScreenHeight: the smaller dimension in portrait and the larger in landscape.
     */
    public final int getScreenWidth() {
        int w = DLLRes.screenWidth();
        int h = DLLRes.screenHeight();
        return isPortrait() ? Math.min(w, h) : Math.max(w, h);
    }

    /**
     * Each call removes any pending hide before posting a new one, so the bar stays up for 3000 ms
     * after the most recent call, not the first.
     */
    public final void showOperateBar() {
        removeCallbacks(hideRunnable);
        if (operateBar != null) {
            operateBar.setVisibility(VISIBLE);
        }
        postDelayed(hideRunnable, 3000);
    }

    public final void hideOperateBar() {
        if (operateBar != null) {
            operateBar.setVisibility(GONE);
        }
    }

    /**
     * Container window size less 4 dp on every side.
     */
    public Point getContentSize() {
        return new Point(containerParams.width - DLLRes.dip2px(4) * 2, containerParams.height - DLLRes.dip2px(4) * 2);
    }

    public final boolean isPortrait() {
        int rotation = windowManager.getDefaultDisplay().getRotation();
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
    }

    /**
     * Sets an extra bit in the params' privateFlags field through reflection, keeping the other
     * bits. If the field cannot be read or written, the exception goes to ExceptionHandlerDelegate
     * and the params stay unchanged.
     */
    public final void setNoMoveAnimation(WindowManager.LayoutParams layoutParams) {
        try {
            Field privateFlagsField = layoutParams.getClass().getField("privateFlags");
            int privateFlagsValue = (int) privateFlagsField.get(layoutParams);
            int NO_MOVE_ANIMATION = 64;
            privateFlagsField.set(layoutParams, NO_MOVE_ANIMATION | privateFlagsValue);
        } catch (Throwable e) {
            ExceptionHandlerDelegate.handleException(e);
        }
    }

    /**
     * Window params and the window manager are set up before the views are inflated.
     */
    public final void init(Application application) {
        initParams(application);
        initViews(application);
    }

    public final void initParams(Context context) {
        containerParams = new WindowManager.LayoutParams();
        coverParams = new WindowManager.LayoutParams();

        setNoMoveAnimation(containerParams);
        setNoMoveAnimation(coverParams);

        // Overlay window type by API level: application overlay from Android O, system alert
        // before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            containerParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            containerParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // Not focusable, so key input stays with the windows beneath. No layout limits, so the
        // window may sit partly or wholly beyond the screen, which the off-screen positions chosen
        // by snapToEdge need.
        containerParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        containerParams.format = PixelFormat.RGBA_8888;
        // Centre gravity makes x and y the offset of the window centre from the screen centre;
        // snapToEdge and the edge detectors compute positions on that basis.
        containerParams.gravity = Gravity.CENTER;
        // The cover takes the container's settings before the two sizes are set apart.
        coverParams.copyFrom(containerParams);

        // The starting size is the smallest of the active range: 170 by 260 at the example scale
        // in fullMode, and 276 by 170 otherwise.
        if (fullMode) {
            coverParams.width = smallSize.getWidth();
            coverParams.height = smallSize.getHeight();
        } else {
            coverParams.width = compactSize.getWidth();
            coverParams.height = compactSize.getHeight();
        }
        containerParams.width = coverParams.width - margin * 2;
        containerParams.height = coverParams.height - margin * 2;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Scales originWidth by scale, clamps it between the smallest and biggest widths of the active
     * range, and derives the height by linear interpolation between the two heights. The shape
     * therefore follows the range rather than keeping a fixed aspect.
     */
    public final Size computeSize(float originWidth, float scale) {
        Size smallSize;
        Size bigSize;
        if (fullMode) {
            smallSize = this.smallSize;
            bigSize = largeSize;
            int screenHeight = getScreenHeight();
            // In fullMode the large size is replaced by medium when its height would not fit
            // within the screen height.
            if (bigSize.getHeight() >= screenHeight) {
                bigSize = mediumSize;
            }
        } else {
            smallSize = compactSize;
            bigSize = expandedSize;
        }

        int widthDiff = bigSize.getWidth() - smallSize.getWidth();
        int heightDiff = bigSize.getHeight() - smallSize.getHeight();
        // Adds one pixel when growing and subtracts one otherwise, so every step changes the
        // width; a scale of exactly 1 counts as shrinking.
        int newWidth = (int) (originWidth * scale + ((scale > 1) ? 1 : -1));
        if (newWidth > bigSize.getWidth()) {
            newWidth = bigSize.getWidth();
        } else if (newWidth < smallSize.getWidth()) {
            newWidth = smallSize.getWidth();
        }
        // Example with dip2px returning its input, fullMode and the large size fitting, so the
        // range is 170 to 278 wide and 260 to 510 high: width 200 at scale 1.1 gives 221, and the
        // height is (221 − 170) / 108 × 250 + 260 = 378.
        int newHeight = (int) (((newWidth - smallSize.getWidth()) / (float) widthDiff) * heightDiff + smallSize.getHeight());
        return new Size(newWidth, newHeight);
    }

    /**
     * Decides where the floater should rest and animates both windows there. If the visible area
     * is past an edge by less than half its size, it is set flush with that edge. If it is past by
     * more than half, on Android N and later it slides fully off-screen along that axis, and the
     * cover shows a handle and a snapshot. Landscape allows hiding only above or below and
     * portrait only left or right; the other axis is only clamped. Before N nothing hides; it is
     * only clamped.
     */
    public final void snapToEdge() {
        // Starts from a clean cover, hidden and with all four handles off; the branches below turn
        // on only what the chosen position needs.
        if (coverView != null) {
            coverView.setVisibility(GONE);
            coverView.hideLeftHandle();
            coverView.hideTopHandle();
            coverView.hideRightHandle();
            coverView.hideBottomHandle();
        }

        // leftXDistance is the centre x at which the visible area's left side meets the screen's
        // left edge. It is also the default for actualLeft, so any branch that leaves actualLeft
        // alone snaps to the left.
        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();

        // 可见区域贴住屏幕左边时的 x
        int leftXDistance = -(screenWidth / 2) + coverParams.width / 2 - margin;
        int coverX = coverParams.x;
        int coverY = coverParams.y;

        // Bounds of the visible area, which is the cover rectangle shrunk by margin on each side,
        // in centre-based coordinates.
        float left = coverParams.x - coverParams.width / 2F + margin;
        float right = coverParams.x + coverParams.width / 2F - margin;
        float top = coverParams.y - coverParams.height / 2F + margin;
        float bottom = coverParams.y + coverParams.height / 2F - margin;

        // 去掉边距后的可见宽高
        float horizontalAreaHeight = coverParams.width - 2 * margin;
        // horizontalAreaHeight holds the visible width and verticalAreaHeight the visible height.
        float verticalAreaHeight = coverParams.height - 2 * margin;
        // Screen edges in the same centre-based coordinates, for example −540 and 540 for a screen
        // 1080 wide.
        float edgeLeft = -screenWidth / 2F;
        float edgeRight = screenWidth / 2F;
        float edgeTop = -screenHeight / 2F;
        float edgeBottom = screenHeight / 2F;

        boolean isCover;
        int actualLeft = leftXDistance;
        int actualTop;

        // Landscape: x is only clamped to the left or right edge, while y may be clamped or
        // hidden.
        if (!isPortrait()) {

            AlLog.e("[GT] Floater landScreen");

            // left edge
            if (left <= edgeLeft) {
                // Past the left edge, actualLeft keeps leftXDistance, the flush-left value.
                AlLog.e("[GT] Floater left edge");
            } else if (right >= edgeRight) {
                // Puts the visible right side on the screen's right edge: centre = edgeRight −
                // visible width / 2.
                actualLeft = (int) (edgeRight - horizontalAreaHeight / 2);
                AlLog.e("[GT] Floater right edge");
            } else {
                actualLeft = coverX;
            }

            // top edge
            if (top <= edgeTop && top > edgeTop - verticalAreaHeight / 2) {
                // The visible top is above the screen by less than half the visible height, so the
                // centre becomes edgeTop + height / 2 − margin and the visible top meets the
                // screen top.
                actualTop = (int) (edgeTop + coverParams.height / 2) - margin;
                AlLog.e("[GT] Floater top edge");
                isCover = false;
            } else if (top <= edgeTop - verticalAreaHeight / 2) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // At edgeTop − visible height / 2 the whole visible area lies above the
                    // screen, with its bottom on the screen top. Only the cover's lower margin
                    // band stays on screen, and that is the side whose handle is shown.
                    actualTop = (int) (edgeTop - verticalAreaHeight / 2);
                    coverView.showBottomHandle();
                    captureContent(result -> {
                        if (result.data() != null) {
                            coverView.setCoverBitmap(result.data());
                        }
                    });
                    isCover = true;
                } else {
                    // Before N the floater is clamped flush to the top instead of hiding.
                    actualTop = (int) (edgeTop + coverParams.height / 2) - margin;
                    isCover = false;
                }
                AlLog.e("[GT] Floater top hide");
            } else if (bottom >= edgeBottom && bottom < edgeBottom + verticalAreaHeight / 2) {
                // bottom edge
                actualTop = (int) (edgeBottom - coverParams.height / 2) + margin;
                // In this band the visible bottom is set flush with the screen bottom, mirroring
                // the top case.
                AlLog.e("[GT] Floater bottom edge");
                isCover = false;
            } else if (bottom >= verticalAreaHeight / 2 + edgeBottom) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The flush-bottom centre plus one visible height puts the visible top on the
                    // screen bottom. With a half-height of 540, a cover height of 260 and a margin
                    // of 40 this is 540 − 130 + 40 + 180 = 630.
                    actualTop = (int) ((int) (edgeBottom - coverParams.height / 2) + margin + verticalAreaHeight);
                    coverView.showTopHandle();
                    captureContent(result -> {
                        if (result.data() != null) {
                            coverView.setCoverBitmap(result.data());
                        }
                    });
                    isCover = true;
                } else {
                    actualTop = (int) (edgeBottom - coverParams.height / 2) + margin;
                    isCover = false;
                }
                AlLog.e("[GT] Floater bottom hide");
            } else {
                // Inside vertically, so y is kept and nothing is hidden.
                actualTop = coverY;
                isCover = false;
            }

            // show top and bottom areas
            coverView.showTopAndBottomAreas();
        } else {

            // Portrait swaps the roles: x may be clamped or hidden to the left or right, and y is
            // only clamped.
            AlLog.e("[GT] Floater portScreen");

            // left edge
            if (left <= edgeLeft && left > (edgeLeft - horizontalAreaHeight / 2)) {
                // Less than half past the left edge, so actualLeft keeps the flush-left default.
                AlLog.e("[GT] Floater left edge");
                isCover = false;
            } else if (left <= edgeLeft - horizontalAreaHeight / 2) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The flush-left centre minus one visible width puts the visible right side on
                    // the screen's left edge.
                    actualLeft = (int) (actualLeft - horizontalAreaHeight);
                    coverView.showRightHandle();
                    captureContent(result -> {
                        if (result.data() != null) {
                            coverView.setCoverBitmap(result.data());
                        }
                    });
                    isCover = true;
                } else {
                    // Before N it stays at the flush-left default.
                    isCover = false;
                }
                AlLog.e("[GT] Floater left hide");
            } else if (right >= edgeRight && right < edgeRight + horizontalAreaHeight / 2) {
                // right edge
                actualLeft = (int) (edgeRight - horizontalAreaHeight / 2);
                // Less than half past the right edge, so the visible right side is set flush with
                // the screen's right edge.
                AlLog.e("[GT] Floater right edge");
                isCover = false;
            } else if (right >= edgeRight + coverParams.width / 2F - margin) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    coverView.showLeftHandle();
                    captureContent(result -> {
                        if (result.data() != null) {
                            coverView.setCoverBitmap(result.data());
                        }
                    });
                    // edgeRight + visible width / 2 puts the visible left side on the screen's
                    // right edge.
                    actualLeft = (int) (edgeRight - horizontalAreaHeight / 2 + horizontalAreaHeight);
                    isCover = true;
                } else {
                    actualLeft = (int) (edgeRight - horizontalAreaHeight / 2);
                    isCover = false;
                }
                AlLog.e("[GT] Floater right hide");
            } else {
                actualLeft = coverX;
                isCover = false;
            }

            // top edge
            if (top <= edgeTop) {
                // y is clamped so the visible top meets the screen top; in portrait nothing hides
                // vertically.
                actualTop = (int) (edgeTop + coverParams.height / 2) - margin;
                AlLog.e("[GT] Floater top hide");
            } else if (bottom >= edgeBottom) {
                // Likewise, the visible bottom meets the screen bottom.
                actualTop = (int) (edgeBottom - coverParams.height / 2) + margin;
                AlLog.e("[GT] Floater bottom hide");
            } else {
                actualTop = coverY;
            }

            // show left and right areas
            coverView.showLeftAndRightAreas();
        }

        // 取消当前动画
        animatorSet.cancel();
        // The old set is cancelled and a new one is built, so an in-flight snap stops where it is
        // before the new target is animated.
        animatorSet = new AnimatorSet();
        pendingAnimators.clear();

        // 左右吸附动画
        if (coverX != actualLeft) {
            // Animates x only when it changes. Each frame writes the container x, copies both
            // coordinates to the cover and pushes the layouts.
            ValueAnimator leftWidthAnim = ValueAnimator.ofInt(coverX, actualLeft);
            leftWidthAnim.setDuration(animDuration);
            // Copied into an effectively final local for the lambda, because isCover is assigned
            // in several branches.
            boolean finalIsCover = isCover;
            leftWidthAnim.addUpdateListener(animation -> {
                containerParams.x = (Integer) animation.getAnimatedValue();
                coverParams.x = containerParams.x;
                coverParams.y = containerParams.y;
                updateWindowLayout();
                // When hiding, the cover is made visible from the first frame, so the handle and
                // snapshot travel with the window.
                if (finalIsCover) {
                    if (coverView != null) {
                        coverView.setVisibility(VISIBLE);
                    }
                }
            });
            pendingAnimators.add(leftWidthAnim);
        }

        // 上下吸附动画
        if (coverY != actualTop) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(coverY, actualTop);
            valueAnimator.setDuration(animDuration);
            boolean finalIsCover = isCover;
            valueAnimator.addUpdateListener(animation -> {
                containerParams.y = (Integer) animation.getAnimatedValue();
                coverParams.y = containerParams.y;
                coverParams.x = containerParams.x;
                updateWindowLayout();
                if (finalIsCover) {
                    if (coverView != null) {
                        coverView.setVisibility(VISIBLE);
                    }
                }
            });
            pendingAnimators.add(valueAnimator);
        }

        // 播放动画
        if (!pendingAnimators.isEmpty()) {
            // Both axes run together for animDuration ms; if neither axis changes, nothing is
            // started.
            animatorSet.playTogether(pendingAnimators);
            animatorSet.start();
        }

        // 布局重布局
        updateWindowLayout();

        // 显示内容，隐藏封面
        if (!isCover && coverView != null && contentView != null) {
            // Any resting position that is not hidden brings back the live content and hides the
            // cover, which also undoes the snapshot state left by a pinch.
            contentView.setVisibility(VISIBLE);
            setAlpha(1);
            coverView.setVisibility(GONE);
        }

        // 隐藏内容，显示封面
        if (coverY == actualTop && coverX == actualLeft && isCover) {
            // When the floater is already at a hidden position, no animator runs to reveal the
            // cover, so the switch to the snapshot is made here directly.
            if (coverView != null && contentView != null) {
                coverView.setVisibility(VISIBLE);
                setAlpha(0);
                contentView.setVisibility(GONE);
            }
        }
    }

    /********************* 外部调用方法 ********************/

    public void attachContent(View view, boolean isFull) {
        // Shows the floater with the given view inside it; isFull true keeps the container
        // invisible even though its window is still added. Both windows are added, the view is
        // moved from any former parent into the content container, touch listeners are wired, the
        // bar is shown for 3 s, a first snapshot is taken and the position is snapped.
        if (isFull) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }

        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }

        if (coverView != null) {
            coverView.setVisibility(GONE);
        }

        windowManager.addView(this, containerParams);
        windowManager.addView(coverView, coverParams);

        // The content is removed from whatever parent it has, including this container, and then
        // checked again, so addView below receives a view with no parent.
        contentView = view;
        if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        contentContainer.removeView(contentView);
        if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }

        contentContainer.addView(contentView);

        // Mode 0 is the main touch area, shared by the container and the cover's centre area.
        // Modes 1 to 4 belong to the cover's left, right, top and bottom areas, and each has its
        // own tap detector.
        FloaterTouchListener touchListener = new FloaterTouchListener(0);
        FloaterTouchListener leftTouchListener = new FloaterTouchListener(1);
        FloaterTouchListener rightTouchListener = new FloaterTouchListener(2);
        FloaterTouchListener topTouchListener = new FloaterTouchListener(3);
        FloaterTouchListener bottomTouchListener = new FloaterTouchListener(4);

        touchArea.setOnTouchListener(touchListener);
        coverView.setTouchAreaListener(touchListener);
        coverView.setLeftTouchListener(leftTouchListener);
        coverView.setTopTouchListener(topTouchListener);
        coverView.setRightTouchListener(rightTouchListener);
        coverView.setBottomTouchListener(bottomTouchListener);

        showOperateBar();

        // Taken before the snap, so a position that hides the floater has a bitmap to show.
        captureContent(result -> {
            if (result.data() != null) {
                coverView.setCoverBitmap(result.data());
            }
        });

        snapToEdge();

        AlLog.e("[GT] Floater position x:" + coverParams.x + ",y:" + coverParams.y);
    }

    /**
     * Returns the window params rather than params set by a parent view, so callers see the
     * floater's window geometry.
     */
    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        return containerParams;
    }

    /**
     * Removes both windows and the content. A failure in that block goes to
     * ExceptionHandlerDelegate, and the cleanup after it still clears the content reference and
     * the pending bar-hide.
     */
    public void removeFloater() {
        try {
            windowManager.removeView(this);
            windowManager.removeView(coverView);
            contentContainer.removeView(contentView);
        } catch (Throwable e) {
            ExceptionHandlerDelegate.handleException(e);
        }
        contentView = null;
        hideOperateBar();
        removeCallbacks(hideRunnable);
    }

    /**
     * Captures the content into an ARGB_8888 bitmap of its current size and passes it to listener
     * as the result's data. Plain views are drawn synchronously onto a canvas. Surface-backed
     * content is copied with PixelCopy on Android N and later, and the listener fires later on a
     * Handler for the calling thread's looper, only when the copy succeeds. An invalid surface,
     * surface content before N, a failed copy or any exception means the listener is never called.
     */
    public void captureContent(AlListener<Bitmap> listener) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(contentView.getWidth(), contentView.getHeight(), Bitmap.Config.ARGB_8888);
            // SurfaceView content and the class named in this string both use PixelCopy. For the
            // latter, the surface is taken as child 0 of the view, with the view treated as a
            // FrameLayout.
            if (contentView instanceof SurfaceView || "com.unity3d.player.UnityPlayer".equals(contentView.getClass().getName())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (contentView instanceof SurfaceView) {
                        SurfaceView surfaceView = (SurfaceView) contentView;
                        // PixelCopy needs a valid surface, so the capture is skipped when there is
                        // none.
                        if (!surfaceView.getHolder().getSurface().isValid()) {
                            return;
                        }
                        PixelCopy.request(surfaceView, bitmap, copyResult -> {
                            if (copyResult == PixelCopy.SUCCESS) {
                                listener.onFinished(new AlResult<>(0, true, "", bitmap));
                            }
                        }, new Handler());
                    } else {
                        SurfaceView surfaceView = (SurfaceView) ((FrameLayout) contentView).getChildAt(0);
                        if (!surfaceView.getHolder().getSurface().isValid()) {
                            return;
                        }
                        PixelCopy.request(surfaceView, bitmap, copyResult -> {
                            if (copyResult == PixelCopy.SUCCESS) {
                                listener.onFinished(new AlResult<>(0, true, "", bitmap));
                            }
                        }, new Handler());
                    }
                }
            } else {
                // Ordinary views render through draw into a canvas backed by the bitmap.
                Canvas canvas = new Canvas();
                canvas.setBitmap(bitmap);
                contentView.draw(canvas);
                listener.onFinished(new AlResult<>(0, true, "", bitmap));
            }
        } catch (Throwable e) {
            ExceptionHandlerDelegate.handleException(e);
        }
    }

    /**
     * Forwards a touch event to the content and does nothing when no content is attached.
     */
    public void dispatchTouch(MotionEvent event) {
        if (contentView != null) {
            contentView.dispatchTouchEvent(event);
        }
    }

    /********************* 内部类 ********************/

    public class FloaterTouchListener implements View.OnTouchListener {

        /**
         * Handles both drag and taps for one touch area. Every event goes to the shared scale
         * detector and then to the one tap detector picked by touchMode. Unless a pinch is
         * running, a down records the raw position, a move shifts both windows by the delta, and
         * an up or cancel snaps to an edge.
         */
        public final int touchMode;

        public FloaterTouchListener(int touchMode) {
            this.touchMode = touchMode;
        }

        /**
         * Raw screen coordinates of the previous event; moves apply only the difference, so the
         * window follows the finger without jumping.
         */
        public int lastX = 0;
        public int lastY = 0;
        /**
         * Used for mode 1, the left area. A tap slides x to screenWidth / 2 − containerWidth / 2,
         * which puts the container's right side on the screen's right edge, and snapToEdge then
         * settles the result.
         */
        public final GestureDetector rightEdgeDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int screenWidth = getScreenWidth();
                float containerWidth = getContainerParams(FloaterContainer.this).width;
                int tempContainerX = getContainerParams(FloaterContainer.this).x;
                int leftAreaCenterX = (int) (screenWidth / 2F - containerWidth / 2);
                // Cancels only the snap set; the animator built here runs separately from it.
                getAnimatorSet(FloaterContainer.this).cancel();
                ValueAnimator leftWidthAnim = ValueAnimator.ofInt(tempContainerX, leftAreaCenterX);
                leftWidthAnim.setDuration(animDuration);
                leftWidthAnim.addUpdateListener(animation -> {
                    getContainerParams(FloaterContainer.this).x = (int) animation.getAnimatedValue();
                    getCoverParams(FloaterContainer.this).x = getContainerParams(FloaterContainer.this).x;
                    updateWindowLayoutOf(FloaterContainer.this);
                    if (getCoverView(FloaterContainer.this) != null) {
                        getCoverView(FloaterContainer.this).setVisibility(GONE);
                        getCoverView(FloaterContainer.this).showLeftHandle();
                    }
                });
                leftWidthAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // When the slide ends, snapToEdge picks the resting state, and at this
                        // position that state is not a hidden one.
                        snapToEdgeOf(FloaterContainer.this);
                    }
                });
                leftWidthAnim.start();
                return super.onSingleTapUp(e);
            }
        });
        /**
         * Used for mode 2, the right area: slides x to −screenWidth / 2 + containerWidth / 2,
         * putting the container's left side on the screen's left edge, then snaps.
         */
        public final GestureDetector leftEdgeDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int screenWidth = getScreenWidth();
                int tempContainerX = getContainerParams(FloaterContainer.this).x;
                int leftAreaCenterX = -(screenWidth / 2) + getContainerParams(FloaterContainer.this).width / 2;
                getAnimatorSet(FloaterContainer.this).cancel();
                ValueAnimator leftWidthAnim = ValueAnimator.ofInt(tempContainerX, leftAreaCenterX);
                leftWidthAnim.setDuration(animDuration);
                leftWidthAnim.addUpdateListener(animation -> {
                    getContainerParams(FloaterContainer.this).x = (int) animation.getAnimatedValue();
                    getCoverParams(FloaterContainer.this).x = getContainerParams(FloaterContainer.this).x;
                    updateWindowLayoutOf(FloaterContainer.this);
                    if (getCoverView(FloaterContainer.this) != null) {
                        getCoverView(FloaterContainer.this).setVisibility(GONE);
                        getCoverView(FloaterContainer.this).hideRightHandle();
                    }
                });
                leftWidthAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        snapToEdgeOf(FloaterContainer.this);
                    }
                });
                leftWidthAnim.start();
                return super.onSingleTapUp(e);
            }
        });
        public final GestureDetector bottomEdgeDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                float screenHeight = getScreenHeight();
                int oldY = getContainerParams(FloaterContainer.this).y;
                // Used for mode 3, the top area: screenHeight / 2 − coverHeight / 2 + margin is
                // the centre at which the visible bottom meets the screen bottom.
                int newY = (int) (screenHeight / 2F - getCoverParams(FloaterContainer.this).height / 2) + getMargin();
                getAnimatorSet(FloaterContainer.this).cancel();
                ValueAnimator leftWidthAnim = ValueAnimator.ofInt(oldY, newY);
                leftWidthAnim.setDuration(animDuration);
                leftWidthAnim.addUpdateListener(animation -> {
                    getContainerParams(FloaterContainer.this).y = (int) animation.getAnimatedValue();
                    getCoverParams(FloaterContainer.this).y = getContainerParams(FloaterContainer.this).y;
                    updateWindowLayoutOf(FloaterContainer.this);
                    if (getCoverView(FloaterContainer.this) != null) {
                        getCoverView(FloaterContainer.this).setVisibility(GONE);
                        getCoverView(FloaterContainer.this).hideTopHandle();
                    }
                });
                leftWidthAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        snapToEdgeOf(FloaterContainer.this);
                    }
                });
                leftWidthAnim.start();
                return super.onSingleTapUp(e);
            }
        });
        public final GestureDetector topEdgeDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                float screenHeight = getScreenHeight();
                int oldY = getContainerParams(FloaterContainer.this).y;
                // Used for mode 4, the bottom area: the mirror target, the flush-top centre
                // −screenHeight / 2 + coverHeight / 2 − margin.
                int newY = (int) (-screenHeight / 2F + getCoverParams(FloaterContainer.this).height / 2) - getMargin();
                getAnimatorSet(FloaterContainer.this).cancel();
                ValueAnimator leftWidthAnim = ValueAnimator.ofInt(oldY, newY);
                leftWidthAnim.setDuration(animDuration);
                leftWidthAnim.addUpdateListener(animation -> {
                    getContainerParams(FloaterContainer.this).y = (int) animation.getAnimatedValue();
                    getCoverParams(FloaterContainer.this).y = getContainerParams(FloaterContainer.this).y;
                    updateWindowLayoutOf(FloaterContainer.this);
                    if (getCoverView(FloaterContainer.this) != null) {
                        getCoverView(FloaterContainer.this).setVisibility(GONE);
                        getCoverView(FloaterContainer.this).hideBottomHandle();
                    }
                });
                leftWidthAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        snapToEdgeOf(FloaterContainer.this);
                    }
                });
                leftWidthAnim.start();
                return super.onSingleTapUp(e);
            }
        });

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The scale detector sees every event from every area, so a pinch can start on any of
            // them.
            getScaleDetector(FloaterContainer.this).onTouchEvent(event);

            if (touchMode == 1) {
                rightEdgeDetector.onTouchEvent(event);
            } else if (touchMode == 2) {
                leftEdgeDetector.onTouchEvent(event);
            } else if (touchMode == 3) {
                bottomEdgeDetector.onTouchEvent(event);
            } else if (touchMode == 4) {
                topEdgeDetector.onTouchEvent(event);
            } else {
                getTapDetector(FloaterContainer.this).onTouchEvent(event);
            }

            // While a pinch runs, drag and snap are skipped; onScaleEnd performs the snap.
            if (isScaling(FloaterContainer.this)) {
                return true;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new gesture clears scaleStarted, which allows dragging again after a
                    // pinch.
                    setScaleStarted(FloaterContainer.this, false);
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!isScaleStarted(FloaterContainer.this) && !isScaling(FloaterContainer.this)) {
                        int tempLastX = (int) event.getRawX();
                        int tempLastY = (int) event.getRawY();
                        int moveX = tempLastX - lastX;
                        int moveY = tempLastY - lastY;
                        // Both windows move by the same delta, so their centres stay together; a
                        // finger moving from 500 to 530 shifts both x values by 30.
                        getContainerParams(FloaterContainer.this).x += moveX;
                        getContainerParams(FloaterContainer.this).y += moveY;
                        getCoverParams(FloaterContainer.this).x += moveX;
                        getCoverParams(FloaterContainer.this).y += moveY;
                        updateWindowLayoutOf(FloaterContainer.this);
                        lastX = tempLastX;
                        lastY = tempLastY;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release and cancel both end in a snap.
                    snapToEdgeOf(FloaterContainer.this);
                    break;
            }
            // Always consumes the event, so the area keeps receiving the rest of the gesture.
            return true;
        }
    }

    /**
     * ScaleGestureDetector that lowers its minimum span through reflection and exposes the event
     * being processed to the listener.
     */
    public static class MyScaleGestureDetector extends ScaleGestureDetector {

        public MotionEvent lastEvent;

        /**
         * Writes 1 into the framework's private minimum-span field, so pinches with fingers close
         * together still register. If the field is not found, the detector keeps its default and
         * the error goes to ExceptionHandlerDelegate.
         */
        public MyScaleGestureDetector(Context context, OnScaleGestureListener listener) {
            super(context, listener);
            try {
                Class<?> superClass = Objects.requireNonNull(getClass().getSuperclass());
                Field mMinSpan = superClass.getDeclaredField("mMinSpan");
                mMinSpan.setAccessible(true);
                mMinSpan.set(this, 1);
            } catch (Throwable e) {
                ExceptionHandlerDelegate.handleException(e);
            }
        }

        public MotionEvent getLastEvent() {
            return lastEvent;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // lastEvent holds the event only while super.onTouchEvent runs the listener callbacks,
            // and it is cleared afterwards so no event outlives its dispatch.
            lastEvent = event;
            boolean result = super.onTouchEvent(event);
            lastEvent = null;
            return result;
        }
    }
}
