/*
 * A fragment base with no layout, no views and a null view, whose use is initSdk: it builds
 * AlContext options from the activity and the given TheeOptions and initializes AlContext with
 * them.
 */
package com.mivaria.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsFragment;

public abstract class MediatorFragment extends AbsFragment {
    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void initViews() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /**
     * activity must be non-null, since its application context is read first. A null options only
     * leaves the app id null; every other setting is fixed: release build type, authority
     * "operate", fullscreen theme, slide animations for start, finish and dialogs, and crash
     * upload on.
     */
    public void initSdk(Activity activity, TheeOptions options) {
        AlContext.Options opt = new AlContext.Options(activity.getApplicationContext());
        opt
                .appId(options == null ? null : options.getGameId())
                .sdkProgramName(OperateProvider.PACKAGE_NAME)
                .sdkDisplayName(Res.getString(Res.string("thee_ope_init_prompt_sdk_name")))
                .sdkVersion(OperateProvider.getSdkVersion())
                .sdkBuildType("release")
                .authority("operate")
                .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .startInAnim(Res.anim("thee_ope_support_slide_in_right"))
                .startOutAnim(Res.anim("thee_ope_support_slide_out_left"))
                .finishInAnim(Res.anim("thee_ope_support_slide_in_left"))
                .finishOutAnim(Res.anim("thee_ope_support_slide_out_right"))
                .dialogAnim(Res.style("thee.Anim.Slide"))
                .uploadCrash(true);

        AlContext.init(opt);
    }
}
