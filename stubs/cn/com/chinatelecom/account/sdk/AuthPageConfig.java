/*
 * STAND-IN for the China Telecom one-key sign-in SDK's auth-page layout settings (the carrier SDK can't be had here).
 * Not the vendor's code: it keeps the layouts and view ids it is given; the stand-in shows no auth page.
 */
package cn.com.chinatelecom.account.sdk;

/**
 * Builder setters keep each value and array as given, unchecked, and build() copies them into the
 * final fields, so the config shares the caller's id arrays; unset id lists stay empty and unset
 * transitions stay {0, 0}.
 */
public class AuthPageConfig {
    public final int authActivityLayoutId;
    public final int[] authActivityViewIds;
    public final int privacyDialogLayoutId;
    public final int[] privacyDialogViewIds;
    public final int webviewActivityLayoutId;
    public final int[] webviewActivityViewIds;
    public final int[] startActivityTransition;
    public final int[] finishActivityTransition;

    AuthPageConfig(Builder b) {
        authActivityLayoutId = b.authActivityLayoutId;
        authActivityViewIds = b.authActivityViewIds;
        privacyDialogLayoutId = b.privacyDialogLayoutId;
        privacyDialogViewIds = b.privacyDialogViewIds;
        webviewActivityLayoutId = b.webviewActivityLayoutId;
        webviewActivityViewIds = b.webviewActivityViewIds;
        startActivityTransition = b.startActivityTransition;
        finishActivityTransition = b.finishActivityTransition;
    }

    public static class Builder {
        int authActivityLayoutId;
        int[] authActivityViewIds = new int[0];
        int privacyDialogLayoutId;
        int[] privacyDialogViewIds = new int[0];
        int webviewActivityLayoutId;
        int[] webviewActivityViewIds = new int[0];
        int[] startActivityTransition = new int[2];
        int[] finishActivityTransition = new int[2];

        public Builder setAuthActivityLayoutId(int layoutId) {
            authActivityLayoutId = layoutId;
            return this;
        }

        public Builder setAuthActivityViewIds(int... ids) {
            authActivityViewIds = ids;
            return this;
        }

        public Builder setPrivacyDialogLayoutId(int layoutId) {
            privacyDialogLayoutId = layoutId;
            return this;
        }

        public Builder setPrivacyDialogViewIds(int... ids) {
            privacyDialogViewIds = ids;
            return this;
        }

        public Builder setWebviewActivityLayoutId(int layoutId) {
            webviewActivityLayoutId = layoutId;
            return this;
        }

        public Builder setWebviewActivityViewIds(int... ids) {
            webviewActivityViewIds = ids;
            return this;
        }

        public Builder setStartActivityTransition(int enterAnim, int exitAnim) {
            startActivityTransition = new int[]{enterAnim, exitAnim};
            return this;
        }

        public Builder setFinishActivityTransition(int enterAnim, int exitAnim) {
            finishActivityTransition = new int[]{enterAnim, exitAnim};
            return this;
        }

        public AuthPageConfig build() {
            return new AuthPageConfig(this);
        }
    }
}
