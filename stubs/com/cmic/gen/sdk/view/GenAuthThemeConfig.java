/*
 * STAND-IN for the China Mobile one-key sign-in SDK's auth-page theme (the carrier SDK can't be had here).
 * Not the vendor's code: the Builder keeps every value it is given under the setter's name, and the built config
 * holds them; the stand-in shows no auth page, so nothing draws them.
 */
package com.cmic.gen.sdk.view;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Each theme setter records its arguments in attrs under its own method name, a later call to the
 * same setter replacing the earlier one, and build() copies attrs into an unmodifiable map, so
 * later builder calls don't change a built config; the login-button listener is kept apart from
 * attrs.
 */
public class GenAuthThemeConfig {

    public final Map<String, Object> attrs;
    public final GenLoginClickListener loginClickListener;

    GenAuthThemeConfig(Builder builder) {
        this.attrs = Collections.unmodifiableMap(new HashMap<>(builder.attrs));
        this.loginClickListener = builder.loginClickListener;
    }

    public static class Builder {
        final Map<String, Object> attrs = new HashMap<>();
        GenLoginClickListener loginClickListener;

        /**
         * One argument is stored as itself and more as an Object[] in argument order; for example
         * setLogBtn(300, 50) stores {300, 50} as boxed Integers.
         */
        Builder put(String setter, Object... values) {
            attrs.put(setter, values.length == 1 ? values[0] : Arrays.asList(values).toArray());
            return this;
        }

        public Builder setWebDomStorage(boolean enabled) { return put("setWebDomStorage", enabled); }

        public Builder setFitsSystemWindows(boolean fits) { return put("setFitsSystemWindows", fits); }

        public Builder setThemeId(int themeId) { return put("setThemeId", themeId); }

        public Builder setAuthLayoutResID(int layoutRes) { return put("setAuthLayoutResID", layoutRes); }

        public Builder setStatusBar(int color, boolean lightMode) { return put("setStatusBar", color, lightMode); }

        public Builder setNumberSize(int size, boolean bold) { return put("setNumberSize", size, bold); }

        public Builder setNumberColor(int color) { return put("setNumberColor", color); }

        public Builder setNumFieldOffsetY_B(int offset) { return put("setNumFieldOffsetY_B", offset); }

        public Builder setNumFieldOffsetY(int offset) { return put("setNumFieldOffsetY", offset); }

        public Builder setLogBtnTextColor(int color) { return put("setLogBtnTextColor", color); }

        public Builder setLogBtnImgPath(String drawableName) { return put("setLogBtnImgPath", drawableName); }

        public Builder setLogBtnText(String text, int color, int size, boolean bold) {
            return put("setLogBtnText", text, color, size, bold);
        }

        public Builder setLogBtnOffsetY_B(int offset) { return put("setLogBtnOffsetY_B", offset); }

        public Builder setLogBtnOffsetY(int offset) { return put("setLogBtnOffsetY", offset); }

        public Builder setLogBtn(int width, int height) { return put("setLogBtn", width, height); }

        public Builder setLogBtnMargin(int left, int right) { return put("setLogBtnMargin", left, right); }

        public Builder setCheckedImgPath(String drawableName) { return put("setCheckedImgPath", drawableName); }

        public Builder setUncheckedImgPath(String drawableName) { return put("setUncheckedImgPath", drawableName); }

        public Builder setCheckBoxImgPath(String checked, String unchecked, int width, int height) {
            return put("setCheckBoxImgPath", checked, unchecked, width, height);
        }

        public Builder setPrivacyState(boolean checked) { return put("setPrivacyState", checked); }

        public Builder setPrivacyAlignment(String text, String name1, String url1, String name2, String url2,
                                           String name3, String url3, String name4, String url4) {
            return put("setPrivacyAlignment", text, name1, url1, name2, url2, name3, url3, name4, url4);
        }

        public Builder setPrivacyText(int size, int textColor, int clauseColor, boolean gravityCenter, boolean bold) {
            return put("setPrivacyText", size, textColor, clauseColor, gravityCenter, bold);
        }

        public Builder setClauseColor(int baseColor, int clauseColor) { return put("setClauseColor", baseColor, clauseColor); }

        public Builder setPrivacyMargin(int left, int right) { return put("setPrivacyMargin", left, right); }

        public Builder setPrivacyOffsetY_B(int offset) { return put("setPrivacyOffsetY_B", offset); }

        public Builder setCheckBoxLocation(int location) { return put("setCheckBoxLocation", location); }

        public Builder setCheckTipText(String text) { return put("setCheckTipText", text); }

        public Builder setPrivacyBookSymbol(boolean bookSymbol) { return put("setPrivacyBookSymbol", bookSymbol); }

        public Builder setClauseLayoutResID(int layoutRes, String returnId) { return put("setClauseLayoutResID", layoutRes, returnId); }

        public Builder setNavTextSize(int size) { return put("setNavTextSize", size); }

        public Builder setNavTextColor(int color) { return put("setNavTextColor", color); }

        public Builder setLogBtnClickListener(GenLoginClickListener listener) {
            this.loginClickListener = listener;
            return this;
        }

        public GenAuthThemeConfig build() {
            return new GenAuthThemeConfig(this);
        }
    }
}
