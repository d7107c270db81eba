package com.mivaria.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

/**
 * Resources Helpers</p>
 *
 * <pre>
 * {@link #anim(String)}
 * {@link #array(String)}
 * {@link #bool(String)}
 * {@link #color(String)}
 * {@link #dimen(String)}
 * {@link #dip2px(float)}
 * {@link #displayMetrics()}
 * {@link #drawable(String)}
 * {@link #getBoolean(String)}
 * {@link #getColor(String)}
 * {@link #getDimen(String)}
 * {@link #getDisplayMetrics()}
 * {@link #getDrawable(String)}
 * {@link #getInteger(String)}
 * {@link #getRealHeight(Activity)}
 * {@link #getRealWidth(Activity)}
 * {@link #getResourceId(String, String)}
 * {@link #getString(String)}
 * {@link #id(String)}
 * {@link #integer(String)}
 * {@link #layout(String)}
 * {@link #px2dip(float)}
 * {@link #raw(String)}
 * {@link #resource()}
 * {@link #screenHeight()}
 * {@link #screenWidth()}
 * {@link #string(String)}
 * {@link #style(String)}
 * </pre>
 *
 */
public class Res {

    public static Context appContext() {
        return AlContext.appContext();
    }


    public static DisplayMetrics cachedDisplayMetrics;


    /**
     * getIdentifier returns 0 for an unknown name, and the getters below then throw
     * Resources.NotFoundException. The lookup is always against this app's own package.
     */
    public static int getResourceId(String name, String resType) {
        return resource().getIdentifier(name, resType, appContext().getPackageName());
    }



    /**
     * Find anim id with name @param {@code name}
     *
     * @param name name of anim
     */
    public static int anim(String name) {
        return getResourceId(name, "anim");
    }

    /**
     * Find string array id with name @param {@code name}
     *
     * @param name name of array
     */
    public static int array(String name) {
        return getResourceId(name, "array");
    }

    /**
     * Find bool id with name @param {@code name}
     *
     * @param name name of bool
     */
    public static int bool(String name) {
        return getResourceId(name, "bool");
    }

    /**
     * Find color id with name @param {@code name}
     *
     * @param name name of color
     */
    public static int color(String name) {
        return getResourceId(name, "color");
    }

    /**
     * Find dimen id with name @param {@code name}
     *
     * @param name name of dimen
     */
    public static int dimen(String name) {
        return getResourceId(name, "dimen");
    }

    /**
     * Convert dip to px
     */
    public static int dip2px(float dipVal) {

        // The cast truncates: at density 2.75, 10 dp is 27.5 px and returns 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipVal, getDisplayMetrics());
    }


    /**
     * Get display metrics
     *
     * @return display metrics of current app
     */
    public static DisplayMetrics displayMetrics() {

        // Uses cachedDisplayMetrics only when it has been set; otherwise live app metrics.
        // getDisplayMetrics() ignores this cache.
        return null == cachedDisplayMetrics ? resource().getDisplayMetrics() : cachedDisplayMetrics;
    }

    /**
     * Find drawable id with name @param {@code name}
     *
     * @param name name of drawable
     */
    public static int drawable(String name) {
        return getResourceId(name, "drawable");
    }

    /**
     * Get bool by id name defined in your resource
     *
     * @param name name of bool
     */
    public static boolean getBoolean(String name) {

        return resource().getBoolean(getResourceId(name, "bool"));
    }

    /**
     * Get color int value by name of id defined in the resource
     *
     * @param name name of color
     */
    public static int getColor(String name) {
        // Goes through color(name), so an unknown name becomes id 0 and throws.
        return resource().getColor(color(name));
    }

    /**
     * Get dimension value from name of id defined in the resource
     *
     * @param name name of dimen
     */
    public static int getDimen(String name) {

        // getDimensionPixelOffset truncates the pixel value toward zero.
        return resource().getDimensionPixelOffset(getResourceId(name, "dimen"));
    }

    /**
     * Get display metrics
     */
    public static DisplayMetrics getDisplayMetrics() {

        // When a game activity is set, metrics come from its window's display; otherwise from app
        // resources. dip2px, px2dip and the screen sizes all go through this method, not through
        // displayMetrics().
        Activity activity = AlContext.properties().gameActivity();

        if (null == activity) return resource().getDisplayMetrics();

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        return dm;
    }

    /**
     * Get drawable by id name
     *
     * @param name name of drawable
     */
    public static Drawable getDrawable(String name) {
        return resource().getDrawable(drawable(name));
    }

    /**
     * Get integer defined in the resource
     *
     * @param name name of integer(id)
     */
    public static int getInteger(String name) {

        return resource().getInteger(getResourceId(name, "integer"));
    }


    /**
     * Get the real height of the default display
     *
     * @param activity Activity
     */
    public static int getRealHeight(Activity activity) {

        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();

        // Without a window manager the point stays at 0,0 and 0 is returned. getRealSize includes
        // system decorations such as the navigation bar, unlike the display metrics.
        if (null != windowManager) {
            Display display = windowManager.getDefaultDisplay();
            display.getRealSize(point);
        }

        return point.y;
    }


    public static int getRealWidth(Activity activity) {

        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();

        // Same rule as getRealHeight: 0 without a window manager, with system decorations
        // included.
        if (null != windowManager) {
            Display display = windowManager.getDefaultDisplay();
            display.getRealSize(point);
        }

        return point.x;
    }


    /**
     * Get string by id name
     *
     * @param name name of string
     */
    public static String getString(String name) {

        return appContext().getString(getResourceId(name, "string"));
    }

    /**
     * Find id with name @param {@code name}
     *
     * @param name name of id
     */
    public static int id(String name) {
        return getResourceId(name, "id");
    }

    /**
     * Find integer id with name @param {@code name}
     *
     * @param name name of integer
     */
    public static int integer(String name) {
        return getResourceId(name, "integer");
    }

    /**
     * Find layout id with name @param {@code name}
     *
     * @param name name of layout
     */
    public static int layout(String name) {
        return getResourceId(name, "layout");
    }

    /**
     * Convert px to dip
     * Rounding up: 0.5 + 0.5 = 1.0, 0.4 + 0.5 = 0.9 ==> 0(int)
     */
    public static int px2dip(float pxVal) {

        float scale = getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest for positive values: 100 px at density 3.0
        // is 33.33, plus 0.5 is 33.83, giving 33.
        return (int) (pxVal / scale + 0.5f);
    }

    /**
     * Find raw id with name @param {@code name}
     *
     * @param name name of raw
     */
    public static int raw(String name) {
        return getResourceId(name, "raw");
    }


    /**
     * Resource instance of current app
     */
    public static Resources resource() {
        return appContext().getResources();
    }


    /**
     * Get screen height
     */
    public static int screenHeight() {

        return getDisplayMetrics().heightPixels;
    }


    /**
     * Get screen width
     */
    public static int screenWidth() {

        return getDisplayMetrics().widthPixels;
    }

    /**
     * Find string id with name @param {@code name}
     *
     * @param name name of string
     */
    public static int string(String name) {
        return getResourceId(name, "string");
    }

    /**
     * Find style id with name @param {@code name}
     *
     * @param name name of style
     */
    public static int style(String name) {
        return getResourceId(name, "style");
    }



    /**
     * Get the color by color-id
     *
     * @param colorId id of color
     * @return the int value of the color
     */
    public static int getColor(int colorId) {

        return resource().getColor(colorId);
    }

    /**
     * Get the dimension by dimen-id
     *
     * @param dimenId id of the dimen
     * @return the pixel value of the dimension
     */
    public static int getDimen(int dimenId) {

        return resource().getDimensionPixelOffset(dimenId);
    }

    /**
     * Get drawable by drawable Id
     *
     * @param drawableResId id of the drawables
     * @return the drawable instance
     */
    public static Drawable getDrawable(int drawableResId) {

        return resource().getDrawable(drawableResId);
    }

    /**
     * Get integer defined in the resource file
     *
     * @param integerResId id of the integer
     * @return the integer value
     */
    public static int getInteger(int integerResId) {

        return resource().getInteger(integerResId);
    }


    /**
     * Get string by id name
     *
     * @param name name of string
     */
    public static String getString(String name, Object... formatArgs) {

        // Resolves the name through string(), the same lookup as getString(String).
        return appContext().getString(string(name), formatArgs);
    }

    /**
     * Get the string assigned to the ID with the specified resource ID without formatting
     *
     * @param resId the id of the string resource to get
     * @return the assigned string
     */
    public static String getString(int resId) {

        // A call with only an id binds to this overload, because Java prefers fixed arity over
        // varargs.
        return appContext().getString(resId);
    }

    /**
     * Get the string assigned to the ID with the specified resource ID with formatting
     *
     * @param resId      id of the string resource to get
     * @param formatArgs formatting args
     * @return the assigned string
     */
    public static String getString(int resId, Object... formatArgs) {

        return appContext().getString(resId, formatArgs);
    }
}
