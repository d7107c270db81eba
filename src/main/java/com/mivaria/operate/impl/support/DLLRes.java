/*
 * Looks up resources by name and reads their values from the Resources object supplied by the
 * DLLImplApk singleton. Every name-based method goes through resolveId, which asks that Resources
 * object for an identifier of the given type in the implementation package; the get methods then
 * read the value behind that id. The inflate helpers use the same singleton's layout inflater for
 * the given activity, so layouts resolved here are inflated through the matching source.
 */
package com.mivaria.operate.impl.support;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.operate.dll.DLLImplApk;

public class DLLRes {
    public static int anim(String name) {
        return resolveId(name, "anim");
    }

    public static int array(String name) {
        return resolveId(name, "array");
    }

    public static int bool(String name) {
        return resolveId(name, "bool");
    }

    public static int color(String name) {
        return resolveId(name, "color");
    }

    public static int dimen(String name) {
        return resolveId(name, "dimen");
    }

    /**
     * applyDimension multiplies by the display density and the int cast truncates: 10dp at density
     * 2.75 gives 27.5 and returns 27.
     */
    public static int dip2px(float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, resource().getDisplayMetrics());
    }

    public static int drawable(String name) {
        return resolveId(name, "drawable");
    }

    public static boolean getBoolean(String name) {
        return resource().getBoolean(resolveId(name, "bool"));
    }

    public static int getColor(String name) {
        return resource().getColor(color(name));
    }

    public static int getColor(int id) {
        return resource().getColor(id);
    }

    /**
     * getDimensionPixelOffset truncates to whole pixels, so a dimension of 10.7px yields 10.
     */
    public static int getDimen(String name) {
        return resource().getDimensionPixelOffset(resolveId(name, "dimen"));
    }

    public static int getDimen(int id) {
        return resource().getDimensionPixelOffset(id);
    }

    public static Drawable getDrawable(String name) {
        return resource().getDrawable(drawable(name));
    }

    public static Drawable getDrawable(int id) {
        return resource().getDrawable(id);
    }

    public static int getInteger(String name) {
        return resource().getInteger(resolveId(name, "integer"));
    }

    public static int getInteger(int id) {
        return resource().getInteger(id);
    }

    public static String getString(String name) {
        return resource().getString(resolveId(name, "string"));
    }

    public static String getString(String name, Object... params) {
        return resource().getString(string(name), params);
    }

    public static int id(String name) {
        return resolveId(name, "id");
    }

    /**
     * With attachToRoot true and a non-null parent, the inflated tree is added to viewParent and
     * the returned view is viewParent itself, not the layout's root.
     */
    public static View inflate(Activity activity, int resId, ViewGroup viewParent) {
        LayoutInflater inflater = DLLImplApk.singleton().getLayoutInflator(activity);
        return inflater.inflate(resId, viewParent, true);
    }

    /**
     * A null root means layout parameters declared on the layout's root element are not applied;
     * the caller gets the unattached root view.
     */
    public static View inflate(Activity activity, int resId) {
        LayoutInflater inflater = DLLImplApk.singleton().getLayoutInflator(activity);
        return inflater.inflate(resId, null);
    }

    public static int integer(String name) {
        return resolveId(name, "integer");
    }

    public static int layout(String name) {
        return resolveId(name, "layout");
    }

    /**
     * Resources.getIdentifier returns 0 when no resource of that name and type exists in the
     * implementation package, so callers receive 0 rather than an exception for unknown names.
     */
    private static int resolveId(String resName, String resType) {
        DLLImplApk implApk = DLLImplApk.singleton();

        return resource().getIdentifier(resName, resType, implApk.getImplPkgName());
    }

    public static Resources resource() {
        DLLImplApk implApk = DLLImplApk.singleton();
        return implApk.getResources();
    }

    public static int screenHeight() {
        return resource().getDisplayMetrics().heightPixels;
    }

    public static int screenWidth() {
        return resource().getDisplayMetrics().widthPixels;
    }

    public static String getString(int id) {
        return resource().getString(id);
    }

    public static String getString(int id, Object... params) {
        return resource().getString(id, params);
    }

    public static int string(String name) {
        return resolveId(name, "string");
    }

    public static int style(String name) {
        return resolveId(name, "style");
    }
}
