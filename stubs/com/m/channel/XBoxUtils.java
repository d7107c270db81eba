/*
 * STAND-IN for the channel library's encoding of stored login data (the library can't be had here).
 * Not the library's code: a plain reversible encoding, URL-safe Base64 of the UTF-8 text without padding or line
 * breaks. null and "" both encode and decode to ""; text that is not such Base64 decodes to "".
 */
package com.m.channel;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class XBoxUtils {

    public static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    public static String encode(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    public static String decode(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return "";
        }
        try {
            return new String(Base64.decode(encoded, FLAGS), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
