/*
 * Wraps the game view chosen by GameViewHelper and forwards pause and resume to it by type. A
 * GLSurfaceView gets its own lifecycle calls and a WebView gets onPause or onResume. A Unity
 * player or a view of the configured class gets reflective pause or resume, followed by
 * windowFocusChanged(true). The branches are independent, so a view matching several runs each
 * one, and a null view makes both methods return at once.
 */
package com.mivaria.operate.impl.floater;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.mivaria.operate.support.AlLog;

class ProxyView {
    public final View view;
    /**
     * Holds the configured game view class name from GameViewHelper; a view of that class gets the
     * reflective Unity calls.
     */
    public final String unityClassName;

    public ProxyView(View view, String unityClassName) {
        this.view = view;
        this.unityClassName = unityClassName;
    }

    public View getView() {
        return view;
    }

    public void pause() {
        if (view == null)
            return;
        AlLog.e("[GT] Floater onPause");
        if (view instanceof GLSurfaceView) {
            GLSurfaceView glSurfaceView = (GLSurfaceView) view;
            glSurfaceView.onPause();
        }
        if ("com.unity3d.player.UnityPlayer".equals(view.getClass().getName()) || view.getClass().getName().equals(unityClassName)) {
            AlLog.e("[GT] Floater isUnity");
            try {
                // Both methods must be public on the view's class; a missing method or failed call
                // goes to ExceptionHandlerDelegate, and windowFocusChanged is skipped if pause
                // throws.
                view.getClass().getMethod("pause").invoke(view);
                view.getClass().getMethod("windowFocusChanged", boolean.class).invoke(view, true);
            } catch (Throwable t) {
                ExceptionHandlerDelegate.handleException(t);
            }
        }

        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            webView.onPause();
        }
    }

    public void resume(boolean skipFirst) {
        if (view == null)
            return;
        AlLog.e("[GT] Floater onResume");
        if (view instanceof GLSurfaceView) {
            AlLog.e("[GT] Floater isGLSurfaceView");
            GLSurfaceView glSurfaceView = (GLSurfaceView) view;
            // The GL view is resumed only when the flag is true; with false it stays paused.
            if (skipFirst)
                glSurfaceView.onResume();
        }
        if ("com.unity3d.player.UnityPlayer".equals(view.getClass().getName()) || view.getClass().getName().equals(unityClassName)) {
            AlLog.e("[GT] Floater isUnity");
            try {
                view.getClass().getMethod("resume").invoke(view);
                view.getClass().getMethod("windowFocusChanged", boolean.class).invoke(view, true);
            } catch (Throwable t) {
                ExceptionHandlerDelegate.handleException(t);
            }
        }
        if (view instanceof WebView) {
            AlLog.e("[GT] Floater isWebView");
            WebView webView = (WebView) view;
            webView.onResume();
        }
    }
}
