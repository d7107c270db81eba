/*
 * Turns a LoginUiModel into the two configuration objects the CtAuth auth page needs.
 * buildPageConfig maps the model's layouts to the fixed view ids the SDK drives and adds the app's
 * transition animations. buildViewConfig inflates the auth layout once to read the logo and
 * other-login-way views, then sets the logo, privacy text and click handling. A login button click
 * is held until the privacy checkbox is checked, either directly or through a prompt dialog whose
 * confirm resumes the SDK and ticks the box.
 */
package com.mivaria.operate.account.onekey.ct;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;
import cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.PrivacySpannableHolder;
import com.mivaria.operate.account.onekey.main.MNC;
import com.mivaria.operate.account.onekey.main.PrivacyPromptDialog;
import com.mivaria.operate.account.onekey.main.PrivacyStringBuilder;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;

import java.util.ArrayList;
import java.util.List;

class CtUiAssemble {

    private final LayoutInflater inflater;
    private MNC mnc;
    private boolean hasOtherLoginWay;

    public CtUiAssemble(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public final MNC getMnc() {
        // Resolved on first use, which happens only when the logo falls back to the default.
        if (mnc == null) {
            mnc = MNC.current();
        }
        return mnc;
    }

    public AuthViewConfig buildViewConfig(LoginUiModel model) {
        // Inflated without a parent only to read values from the layout. This instance is
        // inspected here and not handed to the SDK.
        ViewGroup authContainer = (ViewGroup) inflater.inflate(model.getAuthLayoutRes(), null);

        AuthViewConfig.Builder builder = new AuthViewConfig.Builder();
        setLogo(builder, model, authContainer);
        setPrivacyText(builder, model);
        setClickListeners(builder, model);

        View otherView = authContainer.findViewById(Res.id("ct_account_other_login_way"));
        // Set only when the view exists and is visible, and once true it stays true for this
        // instance.
        if (otherView != null && otherView.getVisibility() == View.VISIBLE) {
            hasOtherLoginWay = true;
        }

        return builder.build();
    }

    public AuthPageConfig buildPageConfig(LoginUiModel model) {
        AuthPageConfig.Builder builder = new AuthPageConfig.Builder()
                .setAuthActivityLayoutId(model.getAuthLayoutRes())
                .setAuthActivityViewIds(
                        Res.id("ct_account_nav_return"), Res.id("ct_account_insensitive_phone"),
                        Res.id("ct_account_brand_view"),
                        Res.id("ct_account_login_btn"), Res.id("ct_account_login_loading"), Res.id("ct_account_login_text"),
                        Res.id("ct_account_other_login_way"),
                        Res.id("ct_auth_privacy_checkbox"), Res.id("ct_auth_privacy_text")
                )

                .setPrivacyDialogLayoutId(model.getPrivacyDialogLayoutRes())
                .setPrivacyDialogViewIds(
                        Res.id("ct_account_dialog_privacy"),
                        Res.id("ct_account_dialog_cancel"), Res.id("ct_account_dialog_confirm")
                )

                .setWebviewActivityLayoutId(model.getPrivacyWebLayoutRes())
                .setWebviewActivityViewIds(
                        Res.id("ct_account_webview_return"),
                        Res.id("ct_account_progressbar_gradient"), Res.id("ct_account_webview")
                );
        AlContext.Options options = AlContext.options();
        builder.setStartActivityTransition(options.startInAnim, options.startOutAnim)
                .setFinishActivityTransition(options.finishInAnim, options.finishOutAnim);

        return builder.build();
    }

    public final void setPrivacyText(AuthViewConfig.Builder builder, LoginUiModel model) {
        // PrivacyText
        PrivacyStringBuilder privacyBuilder = new PrivacyStringBuilder() {
            @Override
            public Activity getActivity(View view) {
                // Returns null when the view's context is not itself an Activity, for example a
                // wrapped context.
                return view.getContext() instanceof Activity ? (Activity) view.getContext() : null;
            }

            @Override
            public void onPrivacyClick(Activity activity, PrivacySpannableHolder.Privacy privacy) {
                openPrivacyWebview(activity, privacy);
            }
        };
        SpannableStringBuilder privacyText = privacyBuilder.createSpannable(model);

        builder.setPrivacyTextView(Res.id("ct_auth_privacy_text"), privacyText);
        builder.setPrivacyWebviewActivity(
                Res.id("ct_account_webview_nav_layout"), Res.id("ct_account_webview_title"));
    }

    public final void setLogo(AuthViewConfig.Builder builder, LoginUiModel model, ViewGroup containerView) {
        // logo
        ImageView logoView = containerView.findViewById(Res.id("ct_account_app_logo"));
        // Requires the auth layout to contain ct_account_app_logo, whose layout width and height
        // are passed as the logo size.
        ViewGroup.LayoutParams layout = logoView.getLayoutParams();
        // A non-zero theme id is passed as the logo resource. Otherwise the default logo is used
        // only when the layout gives the ImageView no drawable, and a drawable set in the layout
        // is left as is.
        if (model.getThemeId() != 0) {
            builder.setLogoView(Res.id("ct_account_app_logo"), model.getThemeId(), layout.width, layout.height, false, 0);
        } else if (logoView.getDrawable() == null) {
            builder.setLogoView(Res.id("ct_account_app_logo"), getMnc().defaultAppLogo(), layout.width, layout.height, false, 0);
        }
    }

    private void openPrivacyWebview(Activity activity, PrivacySpannableHolder.Privacy privacy) {
        Intent intent = new Intent(activity, PrivacyWebviewActivity.class);
        // Passes the privacy URL and name to the SDK's web view activity under these keys.
        intent.putExtra("privacyProtocolUrl", privacy.getUrl());
        intent.putExtra("privacyProtocolTitle", privacy.getName());
        activity.startActivity(intent);
    }

    public final void setClickListeners(AuthViewConfig.Builder builder, final LoginUiModel model) {
        final LoginUiModel.ExtendViewHolder[] extendViews = model.getExtendViews();

        List<Integer> clickableViews = new ArrayList<>();
        // The login button is always registered so that its click can be checked against the
        // privacy box.
        clickableViews.add(Res.id("ct_account_login_btn"));
        if (extendViews != null) {
            // at most three extend views get a click listener
            for (int i = 0; i < 3 && i < extendViews.length; i++) {
                // Null holders are skipped but still use up one of the three slots. For example,
                // [null, A, B, C] registers only A and B.
                LoginUiModel.ExtendViewHolder holder = extendViews[i];
                if (holder != null) {
                    clickableViews.add(holder.viewId);
                }
            }
        }
        builder.setViewClickListener(clickableViews, new OnViewClickListener() {
            @Override
            public void onClick(final View view, final UiHandler handler) {
                int viewId = view.getId();
                if (viewId == Res.id("ct_account_login_btn")) {
                    // check privacy
                    final CheckBox checkBox = (CheckBox) handler.findViewById(Res.id("ct_auth_privacy_checkbox"));
                    if (checkBox.isChecked()) {
                        handler.continueExecution();
                    } else {
                        Activity activity = (Activity) view.getContext();
                        // When AlChecker rejects the activity, no dialog is shown and the click is
                        // not continued.
                        if (AlChecker.isActivityValid(activity)) {
                            new PrivacyPromptDialog(activity, model) {
                                @Override
                                public void onConfirm() {
                                    // Confirming resumes the held login and ticks the box, so a
                                    // later pause records it as checked.
                                    handler.continueExecution();
                                    checkBox.setChecked(true);
                                }

                                @Override
                                public void onPrivacyClick(Activity activity, PrivacySpannableHolder.Privacy privacy) {
                                    openPrivacyWebview(activity, privacy);
                                }
                            }.show();
                        }
                    }
                } else if (extendViews != null) {
                    // Dispatch searches all holders, not only the first three, and calls the first
                    // one whose id matches.
                    for (LoginUiModel.ExtendViewHolder holder : extendViews) {
                        if (holder != null && viewId == holder.viewId) {
                            holder.clickListener.onClick(view);
                            break;
                        }
                    }
                }
            }
        });
    }

}
