/*
 * Base for holders that read one element's attributes from a compiled XML layout and turn the raw
 * strings into ints, colors and resource names. A caller finds a matching element with matchesId,
 * then applyAttributes walks every attribute of the parser's current tag and hands each one to the
 * subclass's applyAttribute. The subclass picks out the names it knows and converts them with the
 * static parse helpers. Each helper catches any failure, prints it and returns the caller's
 * default. screenHeightDp is shared by all subclasses and is computed once, when the class is
 * first loaded.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.mivaria.operate.support.Res;

abstract class CmAttr {

    /**
     * 移动屏幕的高度（单位点）
     */
    public static int screenHeightDp = getScreenHeightDp();

    /**
     * Call this while the parser sits on a START_TAG; resourceId is 0 for an attribute that is not
     * a resource reference.
     */
    public void applyAttributes(XmlResourceParser parser) {
        String name;
        String value;
        int resourceId;
        final int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            name = parser.getAttributeName(i);
            value = parser.getAttributeValue(i);
            resourceId = parser.getAttributeResourceValue(i, 0);
            applyAttribute(name, value, resourceId);
        }
    }

    public abstract boolean matchesId(int id);

    public abstract void applyAttribute(String name, String value, int resourceId);

    public static int parseColor(String value, int defaultColor) {
        try {
            // A value of '@' plus a decimal id is looked up as a color resource; anything else
            // goes to Color.parseColor, and a null value or bad id lands in the catch.
            if (value.startsWith("@")) {
                value = value.replace("@", "");
                int id = Integer.parseInt(value);
                return Res.resource().getColor(id);
            }
            return Color.parseColor(value);
        } catch (Throwable e) {
            e.printStackTrace();
            return defaultColor;
        }
    }

    public static int parseDip(String value, int defaultDip) {
        try {
            // '16.0dip' becomes 16 with the fraction truncated; a value with another suffix that
            // does not start with '@' returns the default.
            if (value.endsWith("dip")) {
                value = value.replace("dip", "");
                return (int) Float.parseFloat(value);
            }

            if (value.startsWith("@")) {
                value = value.replace("@", "");
                int id = Integer.parseInt(value);
                float size = Res.getDimen(id);
                return CmUiSize.pxToSp(size);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultDip;
    }

    public static String parseText(String text, int defaultResId) {
        try {
            // Text not starting with '@' is returned as written; only null text or a failed lookup
            // yields the default string.
            if (text.startsWith("@")) {
                String textId = text.replace("@", "");
                return Res.getString(Integer.parseInt(textId));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return Res.getString(defaultResId);
        }
        return text;
    }

    public static int parseSp(String value, int defaultSp) {
        try {
            if (value.endsWith("sp")) {
                value = value.replace("sp", "");
                return (int) Float.parseFloat(value);
            }
            if (value.startsWith("@")) {
                value = value.replace("@", "");
                int id = Integer.parseInt(value);
                float size = Res.getDimen(id);
                return CmUiSize.pxToSp(size);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultSp;
    }

    public static int getScreenHeightDp() {
        final Resources resources = Res.resource();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        return (int)((float) dm.heightPixels / dm.density);
    }

    /**
     * 获取图片的名称，用于三方库传入图片名称时使用。
     */
    public static String getResourceName(int id, String defaultName) {
        try {
            return Res.resource().getResourceEntryName(id);
        } catch (Throwable e) {
            e.printStackTrace();
            return defaultName;
        }
    }
}
