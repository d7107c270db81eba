package com.mivaria.operate.support;

import android.util.Log;

/**
 * Formatted logging through android.util.Log under one tag. Verbose, debug and info lines are
 * written only when the log is debuggable; errors and wtf always.
 */
public class AlLog {

    public static String tag = "OPERATE";
    /**
     * This stays false until init or AlContext.init turns it on, so v, d and i write nothing by
     * default.
     */
    public static boolean debuggable = false;

    public static void init(String tag, boolean debuggable) {
        AlLog.tag = tag;
        AlLog.debuggable = debuggable;
    }

    public static boolean debuggable() {
        return debuggable;
    }

    public static void v(String format, Object... args) {
        if (debuggable) Log.v(tag, format(format, args));
    }

    public static void d(String format, Object... args) {
        if (debuggable) Log.d(tag, format(format, args));
    }

    public static void i(String format, Object... args) {
        if (debuggable) Log.i(tag, format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    public static void e(Throwable t, String format, Object... args) {
        Log.e(tag, format(format, args), t);
    }

    public static void e(Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }

    public static void wtf(String format, Object... args) {
        // This is written at error level with a prefix rather than through Log.wtf.
        Log.e(tag, "WTF: " + format(format, args));
    }

    /**
     * Without args the text is taken as it is, so a message holding '%' is not parsed. Args given
     * to a text with no '%' at all are appended to it, one space apart.
     */
    public static String format(String format, Object... args) {
        // A null format logs as the text "null" and never throws.
        if (format == null) return "null";
        if (args == null || args.length == 0) return format;
        if (format.indexOf('%') < 0) {
            StringBuilder sb = new StringBuilder(format);
            // For example, format("done", 3, "ok") gives "done 3 ok".
            for (Object arg : args) sb.append(' ').append(arg);
            return sb.toString();
        }
        try {
            // A format that does not match its args throws. It then falls back to joining them
            // with commas, so format("id %d", "x") gives "id %d, x".
            return String.format(format, args);
        } catch (Throwable e) {
            StringBuilder sb = new StringBuilder(format);
            for (Object arg : args) sb.append(", ").append(arg);
            return sb.toString();
        }
    }
}
