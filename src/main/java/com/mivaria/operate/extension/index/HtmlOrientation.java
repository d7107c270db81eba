/*
 * Opens a web page either in a full-screen dialog or in this fragment hosted by OperateActivity,
 * depending on the requested orientation. When the requested orientation matches the game's, a
 * dialog is used. When they differ, the fragment opens, locks the requested orientation in
 * initViews and restores the configured orientation in onDestroy. The request travels through the
 * static landscape flag, so the start methods set it just before calling openPage.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.HtmlFullScreenDialog;
import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlFragment;

public class HtmlOrientation extends HtmlFullScreenFragment{

    /**
     * The flag is static, so it is shared by every instance and read later in initViews. Whatever
     * value it holds at that point decides the lock.
     */
    public static boolean landscape = false;
    /**
     * "follow_game" copies the game's orientation and "horizontal" means landscape. Any other
     * value, including null, means portrait.
     */
    public static void startWithOrientation(Activity activity, String title, String url,String display) {
        if ("follow_game".equals(display)) {
            landscape = !TheeOperate.getOptions().isPortrait();
        } else {
            landscape = "horizontal".equals(display);
        }
        openPage(activity, title, url);
    }

    public static void openWithLandscapeFlag(Activity activity, CharSequence title, String url,String display) {
        // For example, display "ori" looks for "&ori=landscape". A url of "p?x=1&ori=landscape"
        // sets landscape and opens "p?x=1", because every occurrence of the marker is removed.
        // title must really be a String, since it is cast.
        landscape = url.contains(landscapeParam(display));
        url = url.replace(landscapeParam(display), "");
        openPage(activity, (String) title, url);
    }

    public static void openPage(Activity activity, String title, String url){
        boolean fsPortrait =  TheeOperate.getOptions().isPortrait();
        // This is true when fsPortrait differs from landscape, which means the page's orientation
        // equals the game's.
        boolean isOrientationMore = (fsPortrait && !landscape) || (!fsPortrait && landscape);
        if (isOrientationMore) {
            new HtmlFullScreenDialog(activity, url, new AbsDialog.Builder().title(title)).show();
        } else {
            HtmlFragment.Creator()
                    .clazz(HtmlOrientation.class)
                    .url(url)
                    .title(title)
                    .start(activity, OperateActivity.class);
        }
    }

    public static String landscapeParam(String display) {
        return "&" + display + "=landscape";
    }

    @Override
    public void initViews() {
        super.initViews();
        if (landscape) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDestroy() {
        // Restores the configured orientation before the base class tears the fragment down.
        setOrientation(TheeOperate.getOptions().getOrientation());
        super.onDestroy();
    }
}
