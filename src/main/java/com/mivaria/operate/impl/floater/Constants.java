/*
 * Holds the fully qualified class names of three view types as string constants.
 */
package com.mivaria.operate.impl.floater;

class Constants {
    public static final String glSurfaceViewClassName = "android.opengl.GLSurfaceView";
    public static final String unityPlayerClassName = "com.unity3d.player.UnityPlayer";
    public static final String webViewClassName = "com.tencent.smtt.sdk.WebView";

    public Constants() {
    }
}
