/*
 * An AlWebView whose destruct is overridden with an empty body, so no teardown the base class's
 * destruct performs runs for this view.
 */
package com.mivaria.operate.extension.index;

import android.content.Context;
import android.util.AttributeSet;

import com.mivaria.operate.support.component.webview.AlWebView;

public class UCWebView extends AlWebView {
    public UCWebView(Context context) {
        super(context);
    }

    public UCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void destruct() {

    }

}
