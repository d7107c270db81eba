/*
 * Opens a web feedback page full screen inside OperateActivity and lets that page close itself.
 * The page can close it by calling dismiss on the "basicNativeApi" JavaScript bridge. It also
 * closes when an Observable this fragment observes notifies it. While the page is open, a keyboard
 * monitor on the host window reports keyboard changes to the same bridge object. When the activity
 * finishes, the monitor is released and the provider's activity receives a focus-gained call.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.component.web.KeyboardMonitor;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.app.HtmlFragment;

import java.util.Observable;
import java.util.Observer;

public class GtFeedbackFragment extends HtmlFullScreenFragment implements Observer {


    public KeyboardMonitor keyboardMonitor;


    /**
     * Only the exact strings "landscape" (0, ActivityInfo's landscape value) and "portrait" (1)
     * override the configured orientation. Null, empty or any other text, such as "Landscape",
     * keeps the option's value.
     */
    public static void startFeedback(Activity activity, String dataType, final String feedbackUrl, String orientation){
        int ori = TheeOperate.getOptions().getOrientation();
        if(!TextUtils.isEmpty( orientation)){
            if (orientation.equals( "landscape")){
                ori =0;
            }else if(orientation.equals( "portrait" )){
                ori=1;
            }
        }
        HtmlFragment.Creator()
                .clazz(GtFeedbackFragment.class)
                .orientation(ori)
                .url(feedbackUrl)
                .title(dataType)
                .start(activity, OperateActivity.class);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // dismiss is overridden so that a page call to basicNativeApi.dismiss finishes the hosting
        // activity.
        BasicJsInterface basicJsInterface = new BasicJsInterface(getActivity(), webView) {
            @JavascriptInterface
            @Override
            public void dismiss() {
                dismissFeedback(GtFeedbackFragment.this);
            }
        };
        webView.addJsInterface(basicJsInterface, "basicNativeApi");

        // The monitor is created only when the fragment has an activity with a window. Otherwise
        // keyboardMonitor stays null, which onActivityFinish tolerates.
        if (null != getActivity() && null != getActivity().getWindow()) {
            keyboardMonitor = new KeyboardMonitor(getActivity().getWindow(), true);
            AlLog.v("[FabKB] Gt keyboard monitor id: %s", keyboardMonitor.hashCode());
            keyboardMonitor.setOnChangedListener(basicJsInterface);
        }
    }

    private static void dismissFeedback(GtFeedbackFragment fragment) {
        fragment.finishActivity();
    }

    @Override
    public void update(Observable o, Object arg) {
        finishActivity();
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        // Calls onWindowFocusChanged(true) directly on the provider's activity, so its focus-gain
        // handling runs once this page has finished.
        OperateProvider.getInstance().getActivity().onWindowFocusChanged(true);
        if (null != keyboardMonitor) {
            // Nulling the field means a repeated finish will not release the same monitor twice.
            keyboardMonitor.release();
            keyboardMonitor = null;
        }
    }

}
