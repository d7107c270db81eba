/*
 * Handles taps on label links. It drops quick repeats, copies the text of copy: links to the
 * clipboard, and otherwise opens the URL in an HtmlFragment inside OperateActivity.
 */
package com.mivaria.operate.component;

import android.app.Activity;
import android.os.SystemClock;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlFragment;

public class ALabelSupport {

    public static final int CLICK_INTERVAL_MS = 2000;

    /**
     * This debounce state is static, so every caller in the process shares it.
     */
    public static long lastClickTime = 0L;
    public static String lastUrl = "";

    public static void handleUrlClick(Activity act, String url) {
        // Only a repeat of the same URL within 2000 ms is ignored; a different URL always goes
        // through.
        if (lastUrl.equals(url) && SystemClock.elapsedRealtime() - lastClickTime < CLICK_INTERVAL_MS)
            return;
        ALabelSupport.lastUrl = url;
        lastClickTime = SystemClock.elapsedRealtime();

        if (url.startsWith("copy:")) {
            AlText.writeClipboard(url.replace("copy:", ""));
            ActivityExt.toast(Res.string("thee_ope_account_copy_success"));
            return;
        }
        String title = null;
        if (url.contains("&android-custom-title=")) {
            // Everything after the first marker becomes the title:
            // page?a=1&android-custom-title=Help gives title Help, URL page?a=1 and navigation 0.
            // Without the marker the whole URL is used with navigation 1.
            title = url.substring(url.indexOf("&android-custom-title="))
                    .replace("&android-custom-title=", "");
        }
        HtmlFragment.Creator().clazz(HtmlFragment.class).navigation(title == null ? 1 : 0).title(title).url(title == null ? url : url.replace("&android-custom-title=" + title, "")).start(act, OperateActivity.class);
    }

}
