/*
 * STAND-IN for the China Telecom one-key sign-in SDK's click listener for views of the auth page
 * (the carrier SDK can't be had here). Not the vendor's code.
 */
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

public interface OnViewClickListener {
    void onClick(View view, UiHandler handler);
}
