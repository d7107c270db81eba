/*
 * Locates the view that renders a game inside an activity's window so the floater can pause and
 * resume it. findGameView walks the decor view's tree depth first. It tries each visible child
 * against the configured class name first, then by type: SurfaceView, Unity player, WebView,
 * RelativeLayout. Invisible children are set aside and probed afterwards, without descending into
 * them. The match and one flag per kind are kept in fields, getGameView picks among them, and
 * reset clears them before each fresh search.
 */
package com.mivaria.operate.impl.floater;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;
import java.util.List;

class GameViewHelper {
    /**
     * Invisible children met during searchChildren; they are probed only after the tree passes
     * fail, and only the views themselves, never their descendants.
     */
    public final List<View> hiddenViews = new ArrayList<>();
    public SurfaceView cocosSurface;
    public View glView;
    public View unityView;
    public View webView;
    public View relativeLayoutView;
    public Activity activity;
    /**
     * Gates tryRelativeLayout; when false a RelativeLayout is never taken as the game view.
     */
    public final boolean allowLayoutMatch;
    public boolean cocosFound;
    public boolean unityFound;
    public boolean webFound;
    public boolean glFound;
    public boolean layoutFound;
    /**
     * Compared by exact equality with getClass().getName(); an empty string skips the name pass
     * and goes straight to the type probes.
     */
    public String gameViewClassName;

    public GameViewHelper(boolean allowLayoutMatch, String gameViewClassName) {
        this.allowLayoutMatch = allowLayoutMatch;
        this.gameViewClassName = gameViewClassName;
    }

    /**
     * True once any kind has matched; searchChildren checks this at entry, so recursion stops
     * below a match.
     */
    public final boolean hasFoundView() {
        return glFound || cocosFound || unityFound || webFound || layoutFound;
    }

    public final void reset() {
        cocosFound = false;
        unityFound = false;
        webFound = false;
        glFound = false;
        layoutFound = false;
        cocosSurface = null;
        unityView = null;
        webView = null;
        relativeLayoutView = null;
        glView = null;
        hiddenViews.clear();
    }

    /**
     * Reuses the cached view when called again for the same activity while that view is still
     * VISIBLE; otherwise the search reruns. Always returns a ProxyView, whose view is null when
     * nothing matched.
     */
    public ProxyView findGameView(Activity activity) {
        if (activity == this.activity && getGameView() != null && getGameView().getVisibility() == View.VISIBLE)
            return new ProxyView(getGameView(), gameViewClassName);
        // Wipe the previous matches and hidden list so stale views from an earlier activity can't
        // be returned by getGameView.
        reset();
        this.activity = activity;
        View decorView = activity.getWindow().getDecorView();
        searchChildren(decorView, gameViewClassName);
        // The fallback pass by type runs only when a name was configured, since with an empty name
        // the first pass already probed by type. Hidden views from both passes collect in the same
        // list.
        if (getGameView() == null && !gameViewClassName.isEmpty()) {
            searchChildren(decorView, "");
        }
        if (getGameView() == null) {
            // Hidden views get the same order as the tree: name first, then type when a name is
            // set.
            for (View view : hiddenViews) {
                probeView(view, gameViewClassName);
            }
        }
        if (getGameView() == null && !gameViewClassName.isEmpty()) {
            for (View view : hiddenViews) {
                probeView(view, "");
            }
        }

        View foundView = getGameView();
        if (foundView != null) {
            AlLog.e("[GT] floater findGameView " + foundView.getClass().getName());
        } else {
            AlLog.e("[GT] floater not find a game view");
        }
        return new ProxyView(foundView, gameViewClassName);
    }

    /**
     * An empty name means probing by type in the order SurfaceView, Unity player, WebView,
     * RelativeLayout; the first that accepts the view wins and the rest are not tried.
     */
    public final boolean probeView(View view, String gameViewClassName) {
        if (gameViewClassName.isEmpty()) {
            return trySurfaceView(view) || tryUnityPlayer(view) || tryWebView(view) || tryRelativeLayout(view);
        }
        // A name match records the view but returns false, so the caller's loop goes on over the
        // remaining siblings; only the hasFoundView check at the top of searchChildren stops
        // descent.
        return matchClassName(view);
    }

    public final void searchChildren(View view, String gameViewClassName) {
        if (!(view instanceof ViewGroup) || hasFoundView()) {
            return;
        }
        ViewGroup rootGroup = (ViewGroup) view;
        final int childCount = rootGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // glFound is left out of this test, so after a name match the remaining siblings are
            // still probed.
            if (cocosFound || unityFound || webFound || layoutFound) {
                break;
            }
            View childAt = rootGroup.getChildAt(i);
            // Hidden subtrees are not entered; the child is kept for the later probe pass.
            if (childAt.getVisibility() != View.VISIBLE) {
                hiddenViews.add(childAt);
                continue;
            }
            if (probeView(childAt, gameViewClassName)) {
                break;
            }
            // Depth first: a child's whole subtree is searched before its next sibling.
            searchChildren(childAt, gameViewClassName);
        }
    }

    public final boolean tryRelativeLayout(View view) {
        if (!(view instanceof RelativeLayout)) {
            return false;
        }
        if (!allowLayoutMatch)
            return false;
        relativeLayoutView = view;
        layoutFound = true;
        return true;
    }

    public final boolean matchClassName(View view) {
        if (gameViewClassName.equals(view.getClass().getName())) {
            glView = view;
            glFound = true;
        }
        return false;
    }

    /**
     * Any SurfaceView, a GLSurfaceView included, is recorded as the cocos surface; the added
     * callback only logs surface lifecycle events.
     */
    public final boolean trySurfaceView(View view) {
        if (!(view instanceof SurfaceView)) {
            return false;
        }
        cocosSurface = (SurfaceView) view;
        cocosFound = true;
        SurfaceHolder holder = cocosSurface.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                AlLog.e("[GT] cocos floater onCreate");
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                AlLog.e("[GT] cocos floater onChange " + width + " " + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                AlLog.e("[GT] cocos floater onDestroy");
            }
        });
        // With an explicit fix-size key the config alone decides; without one the buffer is fixed
        // only when the provider reports landscape.
        FloaterConfig config = GameTool.getInstance().getProvider().getConf().floaterConfig;
        AlLog.e("[GT] cocos floater has FixSize config: " + config.hasFixSizeKey);
        if (config.hasFixSizeKey) {
            if (config.cocosFixSize) {
                fixSurfaceSize(cocosSurface);
            }
        } else {
            boolean portrait = DLLImplApk.singleton().getProvider().isPortrait();
            if (!portrait) {
                fixSurfaceSize(cocosSurface);
            }
        }
        return true;
    }

    /**
     * Locks the surface buffer to the view's current pixel size, e.g. a 2400x1080 view keeps a
     * 2400x1080 buffer even if the view is later resized.
     */
    public final void fixSurfaceSize(SurfaceView view) {
        final int width = view.getWidth();
        final int height = view.getHeight();
        view.getHolder().setFixedSize(width, height);
    }

    /**
     * Matches the Unity player only by exact class name and then casts it to FrameLayout; the
     * match is accepted whether or not its first child is a SurfaceView.
     */
    public final boolean tryUnityPlayer(View view) {
        if (!"com.unity3d.player.UnityPlayer".equals(view.getClass().getName())) {
            return false;
        }
        unityView = view;
        unityFound = true;
        FrameLayout rootLayout = (FrameLayout) view;
        // Only the first child is examined; a SurfaceView there gets a logging callback and has
        // its buffer fixed unconditionally, unlike the config-driven cocos path.
        View childAt = rootLayout.getChildAt(0);
        if (childAt instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) childAt;
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    AlLog.e("[GT] floater onCreate");
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    AlLog.e("[GT] floater onChange " + width + " " + height);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    AlLog.e("[GT] floater onDestroy");
                }
            });
            final int width = surfaceView.getWidth();
            final int height = surfaceView.getHeight();
            surfaceView.getHolder().setFixedSize(width, height);
        }
        return true;
    }

    /**
     * Enables JavaScript and zoom with the on-screen controls hidden, wide viewport, overview load
     * mode and single-column layout on the matched WebView before recording it.
     */
    public final boolean tryWebView(View view) {
        if (!(view instanceof WebView)) {
            return false;
        }
        WebView webView = (WebView) view;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        this.webView = webView;
        webFound = true;
        return true;
    }

    /**
     * Priority is name match, then cocos surface, Unity, RelativeLayout and finally WebView;
     * webView is returned last even when null, so null means nothing matched.
     */
    public final View getGameView() {
        return glFound ? glView : cocosFound ? cocosSurface : unityFound ? unityView : layoutFound ? relativeLayoutView : webView;
    }
}
