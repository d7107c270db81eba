/*
 * STAND-IN for the China Telecom one-key sign-in SDK's auth-page handle given to click listeners
 * (the carrier SDK can't be had here). Not the vendor's code.
 */
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

public interface UiHandler {
    View findViewById(int id);

    /** Lets the login the click held back go on. */
    void continueExecution();
}
