/*
 * Inflates the floater's cover layout into itself and exposes its parts: a cover image, four edge
 * handle images, matching visual handle views and touch strips, and a central touch area. Callers
 * set the cover bitmap and one shared handle drawable, attach one touch listener per edge, and
 * switch edges between visible and gone. The show and hide pairs switch a visual handle together
 * with its touch strip. The two area methods switch only the touch strips and leave the visual
 * handles as they are.
 */
package com.mivaria.operate.impl.floater;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.Res;

class FloaterCoverView extends FrameLayout {

    /**
     * Shows the bitmap passed to setCoverBitmap.
     */
    public ImageView coverImage;

    /**
     * Edge images that all draw the one drawable from setHandleDrawable; each shares its touch
     * listener with the touch strip on the same edge.
     */
    public ImageView leftHandle;
    public ImageView rightHandle;
    public ImageView topHandle;
    public ImageView bottomHandle;

    /**
     * Central area, whose listener is set separately from the four edges.
     */
    public View touchArea;
    public View leftTouchArea;
    public View rightTouchArea;
    public View topTouchArea;
    public View bottomTouchArea;

    /**
     * Visual handles that are shown and hidden together with their touch strips, separately from
     * the handle images.
     */
    public View leftVisualHandle;
    public View rightVisualHandle;
    public View topVisualHandle;
    public View bottomVisualHandle;



    /**
     * Each constructor takes an Application rather than any Context and inflates the layout at
     * once, so every field is set before the constructor returns.
     */
    public FloaterCoverView(Application app) {
        super(app);
        initViews(app);
    }

    public FloaterCoverView(Application app, AttributeSet attrs) {
        super(app, attrs);
        initViews(app);
    }

    public FloaterCoverView(Application app, AttributeSet attrs, int defStyleAttr) {
        super(app, attrs, defStyleAttr);
        initViews(app);
    }

    public final void initViews(Application app) {
        // attachToRoot is true, so the returned view is this FrameLayout, and findViewById
        // searches the inflated children; ids are looked up by name through Res.
        View view = DLLImplApk.singleton().getLayoutInflator(app)
                .inflate(Res.layout("thee_ope_floater_cover_view"), this, true);
        coverImage = view.findViewById(Res.id("iv_cover"));


        touchArea = view.findViewById(Res.id("thee_ope_touch_area"));
        leftHandle = view.findViewById(Res.id("thee_ope_iv_left_handle"));
        topHandle = view.findViewById(Res.id("thee_ope_iv_top_handle"));
        rightHandle = view.findViewById(Res.id("thee_ope_iv_right_handle"));
        bottomHandle = view.findViewById(Res.id("thee_ope_iv_bottom_handle"));

        leftVisualHandle = view.findViewById(Res.id("thee_ope_v_l_handle"));
        topVisualHandle = view.findViewById(Res.id("thee_ope_v_t_handle"));
        rightVisualHandle = view.findViewById(Res.id("thee_ope_v_r_handle"));
        bottomVisualHandle = view.findViewById(Res.id("thee_ope_v_b_handle"));

        leftTouchArea = view.findViewById(Res.id("thee_ope_v_left_touch_area"));
        topTouchArea = view.findViewById(Res.id("thee_ope_v_top_touch_area"));
        rightTouchArea = view.findViewById(Res.id("thee_ope_v_right_touch_area"));
        bottomTouchArea = view.findViewById(Res.id("thee_ope_v_bottom_touch_area"));

    }

    public void setCoverBitmap(Bitmap bitmap) {
        coverImage.setImageBitmap(bitmap);
    }

    public void setHandleDrawable(Drawable drawable) {
        leftHandle.setImageDrawable(drawable);
        topHandle.setImageDrawable(drawable);
        rightHandle.setImageDrawable(drawable);
        bottomHandle.setImageDrawable(drawable);

    }

    /**
     * The same listener goes on the image and on the strip, so a touch on either reaches one
     * handler.
     */
    public void setLeftTouchListener(View.OnTouchListener listener) {
        leftHandle.setOnTouchListener(listener);
        leftTouchArea.setOnTouchListener(listener);
    }

    public void setRightTouchListener(View.OnTouchListener listener) {
        rightHandle.setOnTouchListener(listener);
        rightTouchArea.setOnTouchListener(listener);
    }

    public void setTopTouchListener(View.OnTouchListener listener) {
        topHandle.setOnTouchListener(listener);
        topTouchArea.setOnTouchListener(listener);
    }

    public void setBottomTouchListener(View.OnTouchListener listener) {
        bottomHandle.setOnTouchListener(listener);
        bottomTouchArea.setOnTouchListener(listener);
    }

    public void setTouchAreaListener(View.OnTouchListener listener) {
        touchArea.setOnTouchListener(listener);
    }

    public void showLeftHandle() {
        leftVisualHandle.setVisibility(VISIBLE);
        leftTouchArea.setVisibility(VISIBLE);
    }


    public void showRightHandle() {
        rightVisualHandle.setVisibility(VISIBLE);
        rightTouchArea.setVisibility(VISIBLE);
    }

    public void showTopHandle() {
        topVisualHandle.setVisibility(VISIBLE);
        topTouchArea.setVisibility(VISIBLE);
    }

    public void showBottomHandle() {
        bottomVisualHandle.setVisibility(VISIBLE);
        bottomTouchArea.setVisibility(VISIBLE);
    }


    /**
     * GONE rather than INVISIBLE, so a hidden handle and its strip take no layout space and get no
     * touches.
     */
    public void hideLeftHandle() {
        leftVisualHandle.setVisibility(GONE);
        leftTouchArea.setVisibility(GONE);
    }


    public void hideRightHandle() {
        rightVisualHandle.setVisibility(GONE);
        rightTouchArea.setVisibility(GONE);
    }

    public void hideTopHandle() {
        topVisualHandle.setVisibility(GONE);
        topTouchArea.setVisibility(GONE);
    }

    public void hideBottomHandle() {
        bottomVisualHandle.setVisibility(GONE);
        bottomTouchArea.setVisibility(GONE);
    }

    /**
     * The visual handles are not changed, so a handle shown earlier stays visible even when its
     * strip is gone.
     */
    public void showLeftAndRightAreas() {
        leftTouchArea.setVisibility(VISIBLE);
        rightTouchArea.setVisibility(VISIBLE);
        topTouchArea.setVisibility(GONE);
        bottomTouchArea.setVisibility(GONE);
    }

    public void showTopAndBottomAreas() {
        leftTouchArea.setVisibility(GONE);
        rightTouchArea.setVisibility(GONE);
        topTouchArea.setVisibility(VISIBLE);
        bottomTouchArea.setVisibility(VISIBLE);
    }
}
