/*
 * Describes the one-tap authorisation screen: layout resource ids, app name, privacy text holder,
 * extra clickable views, text offsets and theme. It also carries the string parameters it inherits
 * from LoginModel. Every setter returns this, so a model can be built in one chain, as QuickLogin
 * does with setPrivacyChecked(true). The constructor looks up default resources by name, and
 * getPrivacyHolder builds a default holder on first read when none was set.
 */
package com.mivaria.operate.account.onekey.api;

import android.text.TextUtils;
import android.view.View;

import com.mivaria.operate.support.Res;

import java.util.Map;

public class LoginUiModel extends LoginModel {
    public int appNameRes;
    public String appName;
    public int authLayoutRes;
    public boolean privacyChecked;
    public ExtendViewHolder[] extendViews;
    public PrivacySpannableHolder privacyHolder;
    public int privacyDialogLayoutRes;
    public int privacyWebLayoutRes;

    public int numberOffsetX;
    public int numberOffsetY;

    public int brandOffsetX;
    public int brandOffsetY;

    public int themeId;

    /**
     * Resource ids are resolved by name through Res each time a model is created. privacyChecked
     * starts false, and the offsets and themeId stay 0 unless set.
     */
    public LoginUiModel() {
        appNameRes = Res.string("ct_account_default_app_name");
        authLayoutRes = Res.layout("ct_account_auth_activity");
        privacyChecked = false;
        privacyDialogLayoutRes = Res.layout("ct_account_privacy_dialog");
        privacyWebLayoutRes = Res.layout("ct_account_privacy_webview_activity");
    }

    public LoginUiModel setAppNameRes(int appNameRes) {
        this.appNameRes = appNameRes;
        return this;
    }

    public LoginUiModel setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public LoginUiModel setAuthLayoutRes(int authLayoutRes) {
        this.authLayoutRes = authLayoutRes;
        return this;
    }

    public LoginUiModel setPrivacyDialogLayoutRes(int layoutRes) {
        this.privacyDialogLayoutRes = layoutRes;
        return this;
    }

    public LoginUiModel setPrivacyWebLayoutRes(int layoutRes) {
        this.privacyWebLayoutRes = layoutRes;
        return this;
    }

    public LoginUiModel setNumberOffset(int x, int y) {
        this.numberOffsetX = x;
        this.numberOffsetY = y;
        return this;
    }

    public LoginUiModel setBrandOffset(int x, int y) {
        this.brandOffsetX = x;
        this.brandOffsetY = y;
        return this;
    }

    public LoginUiModel setThemeId(int themeId) {
        this.themeId = themeId;
        return this;
    }

    public LoginUiModel setPrivacyHolder(PrivacySpannableHolder privacyHolder) {
        this.privacyHolder = privacyHolder;
        return this;
    }

    public LoginUiModel setExtendViews(ExtendViewHolder... extendViews) {
        this.extendViews = extendViews;
        return this;
    }

    public LoginUiModel setPrivacyChecked(boolean privacyChecked) {
        this.privacyChecked = privacyChecked;
        return this;
    }

    /**
     * Overridden to narrow the return type, so a chain can mix put with LoginUiModel setters
     * without losing the subtype.
     */
    @Override
    public LoginUiModel put(String key, String value) {
        super.put(key, value);
        return this;
    }

    @Override
    public LoginUiModel putAll(Map<String, String> params) {
        super.putAll(params);
        return this;
    }

    public int getAuthLayoutRes() {
        return authLayoutRes;
    }

    /**
     * True for a null array or a zero-length one, so setExtendViews() with no arguments counts as
     * empty.
     */
    public boolean isExtendViewsEmpty() {
        return extendViews == null || extendViews.length <= 0;
    }

    public boolean isPrivacyChecked() {
        return privacyChecked;
    }

    public int getPrivacyDialogLayoutRes() {
        return privacyDialogLayoutRes;
    }

    public int getPrivacyWebLayoutRes() {
        return privacyWebLayoutRes;
    }

    public int getBrandOffsetX() {
        return brandOffsetX;
    }

    public int getBrandOffsetY() {
        return brandOffsetY;
    }

    public int getAppNameRes() {
        return appNameRes;
    }

    public String getAppName() {
        return appName;
    }

    public ExtendViewHolder[] getExtendViews() {
        return extendViews;
    }

    public int getNumberOffsetX() {
        return numberOffsetX;
    }

    public int getNumberOffsetY() {
        return numberOffsetY;
    }

    public int getThemeId() {
        return themeId;
    }

    /**
     * Builds the default holder only when none is set and caches it in the field, so later calls
     * return the same instance. A holder passed to setPrivacyHolder is returned untouched.
     */
    public PrivacySpannableHolder getPrivacyHolder() {
        if (privacyHolder == null) {
            String appName = this.appName;
            // An explicit appName wins. A null or empty one falls back to the text of appNameRes.
            if (TextUtils.isEmpty(appName)) {
                appName = Res.getString(appNameRes);
            }
            // The operator entry comes first, then the app name. Both use colour 0, which stays 0.
            // Because an OperatorPrivacy is present, checkOperatorPrivacy returns 0 for this
            // holder.
            final PrivacySpannableHolder.Content[] contents = {
                    new PrivacySpannableHolder.OperatorPrivacy(0),
                    new PrivacySpannableHolder.Content(appName, 0)
            };
            // Res.string returns an int id, so this picks the formatRes constructor; the holder's
            // format string stays null.
            privacyHolder = new PrivacySpannableHolder(Res.string("ct_account_fmt_link_privacy_activity"), contents);
        }
        return privacyHolder;
    }

    /**
     * Pairs a view id with the click listener to attach to it; both are fixed at construction.
     */
    public static final class ExtendViewHolder {
        public final int viewId;
        public final View.OnClickListener clickListener;

        public ExtendViewHolder(int viewId, View.OnClickListener clickListener) {
            this.viewId = viewId;
            this.clickListener = clickListener;
        }
    }
}
