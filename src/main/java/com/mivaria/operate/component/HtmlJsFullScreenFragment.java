/*
 * Adds to the full-screen HTML fragment a BasicJsInterface bridge that page scripts reach under
 * the name basicNativeApi, registered after the parent has created the view and its webView.
 */
package com.mivaria.operate.component;

import android.os.Bundle;
import android.view.View;

import com.mivaria.operate.component.web.BasicJsInterface;

public class HtmlJsFullScreenFragment extends HtmlFullScreenFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.addJsInterface(
                new BasicJsInterface(getActivity(), webView),
                "basicNativeApi");
    }
}
