/*
 * Builds the auth page theme in a GenAuthThemeConfig builder from an app-supplied layout.
 * configure first parses that layout into the attribute holders, then applies fixed page settings
 * and copies the parsed values into themeBuilder through the apply methods. Those methods read the
 * holders, so they depend on the parse having run first. Later, applyActivityLayout adjusts the
 * started auth activity: it places the extend view container below the login button, wires the
 * back view and returns the same builder. The login click listener shows a CmProgressDialog
 * between the SDK's start and complete callbacks.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.cmic.gen.sdk.view.GenLoginClickListener;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.PrivacySpannableHolder;
import com.mivaria.operate.account.onekey.cm.CmLoginImpl;
import com.mivaria.operate.account.onekey.component.ViewExtender;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

/**
 * The CMCC auth layout is UNIT DIP
 */
public class CmUiAssemble {

    /**
     * Filled by configure and read by the apply methods; privacyActivity is filled from its own
     * layout inside applyClauseTitle.
     */
    public final CmPhoneText phoneText = new CmPhoneText();
    public final CmLoginBtnContainer loginBtnContainer = new CmLoginBtnContainer();
    public final CmLoginBtn loginBtn = new CmLoginBtn();
    public final CmPrivacyCheckBox privacyCheckBox = new CmPrivacyCheckBox();
    public final CmPrivacyEntry privacyEntry = new CmPrivacyEntry();
    public final CmPrivacyActivity privacyActivity = new CmPrivacyActivity();

    public final CmProgressImage progressImage = new CmProgressImage();
    public final CmXmlParser xmlParser = new CmXmlParser();

    /**
     * Shared by configure and applyActivityLayout, which returns this same instance.
     */
    public final GenAuthThemeConfig.Builder themeBuilder = new GenAuthThemeConfig.Builder();

    public void configure(LoginUiModel uiModel) {
        // The progress image is parsed here too, so its drawable is known before the first login
        // click.
        xmlParser.parseAttrsQuietly(uiModel.getAuthLayoutRes(), phoneText,
                loginBtnContainer,
                loginBtn, progressImage,
                privacyCheckBox,
                privacyEntry);

        // auth page style
        themeBuilder
                .setWebDomStorage(true)//用于开启webView的localStorage
                .setFitsSystemWindows(true)
                .setThemeId(android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                .setAuthLayoutResID(Res.layout("umcsdk_auth_layout_3387"))
                .setStatusBar(Color.TRANSPARENT, true);

        // Each call adds settings to themeBuilder; applyPrivacy also fills privacyEntry from the
        // holder, so calling configure twice appends its privacy entries again.
        applyNumberStyle(themeBuilder);
        applyLoginBtn(themeBuilder);
        bindLoginClick(themeBuilder);
        applyPrivacy(themeBuilder, uiModel.isPrivacyChecked(), uiModel.getPrivacyHolder());
        applyClauseTitle(themeBuilder, uiModel.getPrivacyWebLayoutRes());
    }

    public void bindLoginClick(GenAuthThemeConfig.Builder builder) {
        builder.setLogBtnClickListener(new GenLoginClickListener() {
            // Lives only from the start callback to the complete callback of one click, and is
            // cleared after dismissal.
            public CmProgressDialog progressDialog;
            @Override
            public void onLoginClickStart(Context context, JSONObject jsonObject) {
                // srcResId is read at click time, after configure has parsed the layout.
                progressDialog = new CmProgressDialog(context, progressImage.srcResId);
                progressDialog.show();
            }

            @Override
            public void onLoginClickComplete(Context context, JSONObject jsonObject) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    public void applyNumberStyle(GenAuthThemeConfig.Builder builder) {
        builder.setNumberSize(phoneText.textSize, true)
                .setNumberColor(phoneText.textColor)
                .setNumFieldOffsetY_B(phoneText.marginTop)
                .setNumFieldOffsetY(phoneText.marginTop);
    }

    public void applyLoginBtn(GenAuthThemeConfig.Builder builder) {
        // Each horizontal margin is the container's plus the button's own, for example 20 + 10 =
        // 30 dip a side with the defaults.
        builder.setLogBtnTextColor(loginBtn.textColor).setLogBtnImgPath(loginBtnContainer.background)
                .setLogBtnText(loginBtn.text, loginBtn.textColor, loginBtn.textSize, false)
                .setLogBtnOffsetY_B(loginBtnContainer.marginTop)
                .setLogBtnOffsetY(loginBtnContainer.marginTop)
                .setLogBtn(-1, loginBtnContainer.height)
                .setLogBtnMargin(loginBtnContainer.marginLeft + loginBtn.marginLeft,
                        loginBtnContainer.marginRight + loginBtn.marginRight);
    }

    public GenAuthThemeConfig.Builder applyActivityLayout(Activity startedActivity, LoginUiModel uiModel) {
        ViewGroup extendContainer = (ViewGroup) startedActivity.findViewById(Res.id("ct_account_extend_view_container"));

        if (extendContainer != null) {
            ViewGroup.LayoutParams layoutParams = extendContainer.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                // Puts the container 24 dip below the button's bottom edge: marginTop 268 plus
                // height 42 gives 334 dip, which is 1002 px at density 3.0 (dipIntToPx truncates).
                marginLayoutParams.topMargin = CmUiSize.dipIntToPx(loginBtnContainer.marginTop + loginBtnContainer.height + 24);
                extendContainer.setLayoutParams(marginLayoutParams);
            }
        }

        View navigationReturn = startedActivity.findViewById(Res.id("ct_account_nav_return"));
        if (navigationReturn != null) {
            navigationReturn.setClickable(true);
            navigationReturn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The back view closes the page through the auth helper instead of finishing
                    // the activity directly.
                    CmLoginImpl.createAuthHelper().quitAuthActivity();
                }
            });
        }

        ViewExtender.bindExtendViews(extendContainer, uiModel.getExtendViews());
        return themeBuilder;
    }

    public void applyPrivacy(GenAuthThemeConfig.Builder builder, final boolean defaultChecked,
                             PrivacySpannableHolder spannableHolder) {
        builder.setCheckedImgPath(privacyCheckBox.imgChecked)
                .setUncheckedImgPath(privacyCheckBox.imgUnchecked)
                .setCheckBoxImgPath(privacyCheckBox.imgChecked, privacyCheckBox.imgUnchecked,16,16)
                .setPrivacyState(defaultChecked);

        // Must run before setPrivacyAlignment, which reads the text and entries this call fills
        // in.
        privacyEntry.applySpannable(spannableHolder);
        // Only the first four app privacy entries reach the page; empty slots pass empty names and
        // URLs.
        builder.setPrivacyAlignment(
                privacyEntry.text,
                privacyEntry.getPrivacyName(0), privacyEntry.getPrivacyUrl(0),
                privacyEntry.getPrivacyName(1), privacyEntry.getPrivacyUrl(1),
                privacyEntry.getPrivacyName(2), privacyEntry.getPrivacyUrl(2),
                privacyEntry.getPrivacyName(3), privacyEntry.getPrivacyUrl(3))
                .setPrivacyText(privacyEntry.textSize, privacyEntry.textColor, privacyEntry.getOpColorOrTag(), false, false)
                .setClauseColor(privacyEntry.textColor, privacyEntry.getApColorOrTag())
                .setPrivacyMargin(16, 16)     //设置协议最左最右边距
                .setPrivacyOffsetY_B(24)  //设置协议栏距离屏幕底端的相对距离
                .setCheckBoxLocation(0)
                .setCheckTipText(Res.getString(Res.string("cmsdk_privacy_unchecked_toast")))
                .setPrivacyBookSymbol(false);
    }

    public void applyClauseTitle(GenAuthThemeConfig.Builder builder, final int webLayoutRes) {
        // The web layout is parsed here, just before its title size and color are used; if parsing
        // fails they may stay 0.
        privacyActivity.parseXmlQuietly(webLayoutRes);

        builder.setClauseLayoutResID(Res.layout("umcsdk_title_layout"), "ct_account_webview_return")
                .setNavTextSize(privacyActivity.titleTvSize)
                .setNavTextColor(privacyActivity.titleTvColor);
    }
}
