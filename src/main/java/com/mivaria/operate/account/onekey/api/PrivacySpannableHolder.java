/*
 * Describes the privacy-link text on the auth screen: a format, given as a string or as a string
 * resource id, and an ordered array of Content items. Each item is a name and a colour; Privacy
 * adds a URL, and OperatorPrivacy takes both name and URL from the current MNC. Resource ids
 * become text and colours through Res at construction, except in OperatorPrivacy, which looks them
 * up on every getName or getUrl call. checkOperatorPrivacy lets a caller confirm that an operator
 * entry is present.
 */
package com.mivaria.operate.account.onekey.api;

import com.mivaria.operate.account.onekey.main.MNC;
import com.mivaria.operate.support.Res;

public class PrivacySpannableHolder {
    public Content[] contents;
    public String format;
    public int formatRes;

    /**
     * contents starts as an empty array, so a null array leaves it empty rather than null; a
     * non-null array is stored as passed. This constructor leaves formatRes at 0, and the int one
     * leaves format null.
     */
    public PrivacySpannableHolder(String format, Content... contents) {
        this.contents = new Content[0];
        this.format = format;
        if (contents != null) {
            this.contents = contents;
        }
    }

    public PrivacySpannableHolder(int formatRes, Content... contents) {
        this.contents = new Content[0];
        this.formatRes = formatRes;
        if (contents != null) {
            this.contents = contents;
        }
    }

    /**
     * The args are forwarded as varargs to Res.getString. formatStringArray passes its Object[]
     * straight through as that varargs array, not wrapped in another array.
     */
    public static String formatString(int res, Object... args) {
        return Res.getString(res, args);
    }

    public static String formatStringArray(int res, Object[] args) {
        return formatString(res, args);
    }

    public String getFormat() {
        return format;
    }

    public Content[] getContents() {
        return contents;
    }

    public int getFormatRes() {
        return formatRes;
    }

    // Returns an error string resource when contents are given but none is an operator privacy, else 0.
    public final int checkOperatorPrivacy() {
        if (contents.length == 0) {
            return 0;
        }
        for (Content content : contents) {
            if (content instanceof OperatorPrivacy) {
                return 0;
            }
        }
        return Res.string("thee_login_error_no_operator_privacy");
    }

    public static int resolveColorValue(int colorRes) {
        return resolveColor(colorRes);
    }

    public static int resolveColor(int colorRes) {
        // 0 means no colour and stays 0 with no lookup; any other id goes through Res.getColor.
        return colorRes == 0 ? 0 : Res.getColor(colorRes);
    }

    public static class OperatorPrivacy extends Privacy {
        public OperatorPrivacy(int color) {
            // Passes an empty name and URL up to Privacy, because the overridden getters supply
            // the real values. The colour goes through resolveColorValue, so OperatorPrivacy(0)
            // keeps 0.
            super("", resolveColorValue(color), "");
        }

        @Override
        public String getName() {
            // The display name is looked up from MNC.current() on every call. It is then inserted
            // as the single argument of the span format string.
            final String name = formatStringArray(MNC.current().displayName(), new Object[0]);
            return formatStringArray(Res.string("ct_account_fmt_link_privacy_span"), new Object[]{name});
        }

        @Override
        public String getUrl() {
            return formatStringArray(MNC.current().privacyProtocol(), new Object[0]);
        }
    }

    public static class Privacy extends Content {
        public final String url;

        /**
         * The name and URL resource ids are turned into text at once; the name goes through
         * Content(int, int), which also resolves the colour.
         */
        public Privacy(int name, int color, int url) {
            super(name, color);
            this.url = formatStringArray(url, new Object[0]);
        }

        public Privacy(String name, int color, String url) {
            super(name, color);
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return String.format("Privacy{name='%s', url='%s'}", name, url);
        }
    }

    public static class Content {
        public final String name;
        public final int color;

        /**
         * Resolves both ids on creation: the name id through Res.getString and the colour id
         * through resolveColorValue.
         */
        public Content(int name, int color) {
            this.name = formatStringArray(name, new Object[0]);
            this.color = resolveColorValue(color);
        }

        /**
         * Stores the colour as given without resolving it, unlike the int constructor, so callers
         * must pass a ready colour value here.
         */
        public Content(String name, int color) {
            this.name = name;
            this.color = color;
        }

        public int getColor() {
            return color;
        }

        public String getName() {
            return name;
        }
    }
}
