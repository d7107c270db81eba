/*
 * Wraps a navigation bar view group and binds its back, close, title and tool views by id. Every
 * setter returns this so calls chain. Dummy builds a detached bar and turns back, close and title
 * into no-ops, so callers can use one code path whatever the navigation mode.
 */
package com.mivaria.operate.support.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

public class Navigation {

    public static final int NAVIGATION_INSIDE = 1;
    /**
     * OUTSIDE is 0, so a missing int argument read with default 0 selects it.
     */
    public static final int NAVIGATION_OUTSIDE = 0;
    public static final int NAVIGATION_NONE = 2;

    /**
     * Pairs a view id inside a tools layout with its click listener for toolsLayout.
     */
    public static class ToolItem {
        public final int viewId;
        public final View.OnClickListener listener;

        public ToolItem(int viewId, View.OnClickListener listener) {
            this.viewId = viewId;
            this.listener = listener;
        }
    }

    /**
     * Null when the root has no thee_navigation_bar, in which case the unguarded setters throw.
     */
    public final ViewGroup bar;

    public final View inflateTools(int layoutId) {
        // The ViewStub replaces itself on inflate, so only one tools layout can be inflated per
        // bar.
        ViewStub viewStub = bar.findViewById(Res.id("thee_nav_tools_container"));
        viewStub.setLayoutResource(layoutId);
        return viewStub.inflate();
    }

    public Navigation backAction(View.OnClickListener listener) {
        View backView = bar.findViewById(Res.id("thee_nav_return"));
        backView.setOnClickListener(listener);
        return this;
    }

    /**
     * Shows the close button; only noCloseAction hides it again.
     */
    public Navigation closeAction(View.OnClickListener listener) {
        View closeView = bar.findViewById(Res.id("thee_nav_close"));
        closeView.setVisibility(View.VISIBLE);
        closeView.setOnClickListener(listener);
        return this;
    }

    /**
     * Disable close-action
     *
     * @return self
     */
    public Navigation noCloseAction() {
        View closeView = bar.findViewById(Res.id("thee_nav_close"));
        // Unlike the other setters, a missing close view is tolerated here.
        if (closeView != null) {
            closeView.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Setup title text.
     *
     * @param title title text, {@link Integer} or {@link String}
     * @return self
     */
    public Navigation title(Object title) {
        TextView titleView = bar.findViewById(Res.id("thee_nav_title"));
        // Integer is a string resource id and String is literal text; null and other types are
        // ignored.
        if (title instanceof Integer) {
            titleView.setText((Integer) title);
        } else if (title instanceof String) {
            titleView.setText(String.valueOf(title));
        }
        return this;
    }

    /**
     * Customize your own tool layout.
     * The 'thee_nav_tools_container'is used for inflate your layout.
     *
     * @param layoutRes layout
     * @param listener  the click listener of layout.
     * @return self
     */
    public Navigation toolsLayout(int layoutRes, View.OnClickListener listener) {
        View view = inflateTools(layoutRes);
        view.setOnClickListener(listener);
        return this;
    }

    public Navigation toolsLayout(int layoutRes, ToolItem... items) {
        View view = inflateTools(layoutRes);
        for (ToolItem holder : items) {
            View vw = view.findViewById(holder.viewId);
            // Items whose id is not in the inflated layout are skipped.
            if (vw != null) {
                vw.setOnClickListener(holder.listener);
            }
        }
        return this;
    }

    public Navigation(View root) {
        bar = root.findViewById(Res.id("thee_navigation_bar"));
    }

    public void useNavigation(boolean use) {
        bar.setVisibility(use ? View.VISIBLE : View.GONE);
    }

    /**
     * Its bar is a new RelativeLayout carrying the bar id; the parent constructor's findViewById
     * matches the layout itself, so bar is non-null but never attached to a window.
     */
    public static class Dummy extends Navigation {


        public static ViewGroup createBarLayout(Context context) {
            RelativeLayout layout = new RelativeLayout(context);
            layout.setId(Res.id("thee_navigation_bar"));
            return layout;
        }

        public Dummy(Context context) {
            super(createBarLayout(context));
        }

        @Override
        public Navigation backAction(View.OnClickListener listener) {
            return this;
        }

        @Override
        public Navigation closeAction(View.OnClickListener listener) {
            return this;
        }

        @Override
        public Navigation noCloseAction() {
            return this;
        }

        @Override
        public Navigation title(Object title) {
            return this;
        }
    }
}
