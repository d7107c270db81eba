/*
 * Static text helpers. They check that strings are non-empty, parse a long with a fallback, and
 * copy plain text to the clipboard through the app context. They also build styled text from
 * templates with %s or %n$s placeholders. The resource overload of spanFormat looks up the string
 * and passes it to the String overload, which finds each placeholder with STRING_SPEC and adds
 * literal text and styled arguments to one SpannableStringBuilder.
 */
package com.mivaria.operate.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers: emptiness, number parsing, the clipboard and styled formatting.
 */
public class AlText {

    /**
     * Group 1 holds the 1-based index of a %n$s placeholder and is null for a bare %s.
     */
    public static final Pattern STRING_SPEC = Pattern.compile("%(\\d+)\\$s|%s");

    /**
     * True only when every text is non-empty.
     */
    public static boolean nonEmpty(String... texts) {
        // A null array counts as empty, but an empty array returns true because the loop has
        // nothing to reject.
        if (texts == null) return false;
        for (String text : texts) {
            if (TextUtils.isEmpty(text)) return false;
        }
        return true;
    }

    public static long toLong(String text, long defValue) {
        if (text == null) return defValue;
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static boolean writeClipboard(String text) {
        Context context = AlContext.appContext();
        if (context == null) return false;
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return false;
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
        return true;
    }

    /**
     * Formats the string resource formatRes, whose placeholders are %s or %n$s, putting each
     * argument's text in place and spanning it with that argument's styles.
     */
    @SafeVarargs
    public static CharSequence spanFormat(int formatRes, Pair<String, CharacterStyle[]>... args) {
        return spanFormat(Res.getString(formatRes), args);
    }

    @SafeVarargs
    public static CharSequence spanFormat(String format, Pair<String, CharacterStyle[]>... args) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Matcher matcher = STRING_SPEC.matcher(format);
        int last = 0;
        int next = 0;
        while (matcher.find()) {
            builder.append(format, last, matcher.start());
            // A bare %s takes the next argument in order, and an explicit index does not move that
            // order on; for "%2$s and %s" with args A and B the result is "B and A".
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            // An index outside the arguments, or a null argument, leaves the placeholder text in
            // the output unchanged.
            if (args != null && index >= 0 && index < args.length && args[index] != null) {
                Pair<String, CharacterStyle[]> arg = args[index];
                int start = builder.length();
                builder.append(arg.first == null ? "null" : arg.first);
                if (arg.second != null) {
                    for (CharacterStyle style : arg.second) {
                        // CharacterStyle.wrap lets the same style object be attached to several
                        // ranges, which happens when a template uses an argument twice.
                        builder.setSpan(CharacterStyle.wrap(style), start, builder.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            } else {
                builder.append(matcher.group());
            }
            last = matcher.end();
        }
        // Adds the text after the last placeholder, or the whole template when there are no
        // placeholders.
        builder.append(format, last, format.length());
        return builder;
    }
}
