/*
 * Base for screens hosted by AbsActivity. Subclasses supply a layout id and initViews, and
 * onCreateView inflates the layout into rootView before calling initViews. The helpers find views
 * and set text, visibility and clicks through rootView, so they work only after that view exists.
 * The title comes from a KEY_FRAGMENT_TITLE argument holding either a string resource id or a
 * string, and falls back to defaultTitle. onBackPressed and onActivityFinish are hooks AbsActivity
 * calls, and by default they do nothing.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Reflect;
import com.mivaria.operate.support.Res;

public abstract class AbsFragment extends DialogFragment {
    public static final String KEY_FRAGMENT_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";
    public View rootView;

    /**
     * Returns null when reflection cannot instantiate the class; the arguments are set only on
     * success.
     */
    public static AbsFragment create(Class<? extends AbsFragment> clz, Bundle args) {
        AbsFragment fragment = Reflect.newInstance(clz);
        if (fragment != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    public final <T extends View> T findView(int id) {
        // Requires rootView, which onCreateView sets only after a successful inflate.
        return rootView.findViewById(id);
    }

    public final void setViewVisible(int id, boolean visible) {
        View v = findView(id);
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public final String resolveTitle() {
        // the title argument may be a string resource id or a plain string
        final Bundle args = getArguments();
        if (args != null) {
            Object extra = args.get(KEY_FRAGMENT_TITLE);
            // For example, an Integer 0 or an empty string falls through to defaultTitle, the same
            // as a missing key.
            if (extra instanceof Integer) {
                int title = (int) extra;
                if (title != 0) {
                    return getString(title);
                }
            } else if (extra instanceof String) {
                String title = (String) extra;
                if (!TextUtils.isEmpty(title)) {
                    return title;
                }
            }
        }
        return defaultTitle();
    }

    public String defaultTitle() {
        return "";
    }

    public void goBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    public final void setupNavigation() {
        // The back action calls goBack, which goes through the activity's onBackPressed, so the
        // visible AbsFragment still gets the first chance to consume it.
        final Navigation navigation = new Navigation(rootView);
        navigation.title(resolveTitle())
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goBack();
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the state is invalid, a toast shows, the activity finishes, and the platform's
        // default view is returned without inflating the layout or calling initViews.
        if (!isStateValid()) {
            final String error = Res.getString(Res.string("thee_error_broken_state"));
            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            finishActivity();
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        final int resId = getLayoutId();
        // A layout id of 0 means no view, so rootView stays unset and initViews does not run.
        if (resId == 0) {
            return null;
        }
        // Inflated without a parent, so the container does not supply layout params for the root.
        rootView = inflater.inflate(resId, null, false);
        // A clickable root consumes touches, so they do not fall through to a fragment added
        // underneath in the same container.
        rootView.setClickable(true);
        initViews();
        return rootView;
    }

    public boolean isStateValid() {
        return true;
    }

    public void setOrientation(int orientation) {
        Activity activity = getActivity();
        if (AlChecker.isActivityValid(activity)) {
            activity.setRequestedOrientation(orientation);
        }
    }

    public abstract void initViews();

    public abstract int getLayoutId();

    public final void replaceFragment2(Fragment fragment, boolean addToBackStack) {
        // The cast throws if the host is not an AbsActivity; a null activity or fragment is only
        // logged.
        final AbsActivity activity = (AbsActivity) getActivity();
        if (activity == null || fragment == null) {
            AlLog.wtf("WARNING: Activity or fragment is null? ");
        } else {
            activity.replaceFragment(fragment, addToBackStack);
        }
    }

    public final void setTextById(int id, CharSequence tx) {
        TextView tv = rootView.findViewById(id);
        if (tv != null) {
            tv.setText(tx);
        }
    }

    public final void setTextResById(int id, int tx) {
        TextView tv = rootView.findViewById(id);
        if (tv != null) {
            tv.setText(tx);
        }
    }

    public final void setClickListener(int id, View.OnClickListener listener) {
        View clickable = rootView.findViewById(id);
        if (clickable != null) {
            // Makes the view clickable and focusable before setting the listener, which
            // AbsDialog.setClickListener does not do.
            clickable.setClickable(true);
            clickable.setFocusable(true);
            clickable.setOnClickListener(listener);
        }
    }

    public final void setViewShown(int id, boolean shown) {
        View v = findView(id);
        if (v != null) {
            v.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Return true to consume a back press; AbsActivity then stops offering it and skips the
     * default handling.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onActivityFinish() {

    }

    public final void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
