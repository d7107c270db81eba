/*
 * Hosts one entry fragment, named by class in the launching intent, with an optional layout,
 * theme, orientation, transition flag and a bundle handed on as the fragment's arguments. Launcher
 * builds that intent and adds the argument bundle only at start time. onCreate reads the extras
 * back through readIntentExtras and finishes with an error toast when the fragment name is empty
 * or cannot be instantiated. Fragments are swapped inside one container view with animations from
 * AlContext.options(). Back presses and finishing are offered to AbsFragment instances first.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Reflect;
import com.mivaria.operate.support.Res;

import java.io.Serializable;
import java.util.List;

public abstract class AbsActivity extends FragmentActivity {
    /**
     * Intent extra keys shared by Launcher, which writes them, and readIntentExtras, which reads
     * them back.
     */
    public static final String KEY_ACTIVITY_LAYOUT = "AbsActivity.KEY_ACTIVITY_LAYOUT";
    public static final String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";
    public static final String KEY_PASSTHROUGH_ARGS = "AbsActivity.KEY_PASSTHROUGH_ARGS";
    public static final String KEY_USE_TRANSITION = "AbsActivity.KEY_USE_TRANSITION";
    public static final String KEY_ACTIVITY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";
    public static final String KEY_SCREEN_ORIENTATION = "AbsActivity.KEY_SCREEN_ORIENTATION";

    public int themeRes;
    public int layoutRes;
    public boolean useTransition;
    public String entryFragment;
    public Bundle passthroughArgs;
    /**
     * While this stays UNSPECIFIED, onCreate leaves the requested orientation alone.
     */
    public int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public static Launcher Launcher(Activity activity, Class<? extends AbsActivity> clz) {
        return new Launcher(activity, clz);
    }

    /**
     * Instantiates the fragment from its class name by reflection; a null result makes onCreate
     * finish with an error.
     */
    public Fragment createFragment(String entryFragment) {
        return Reflect.newInstance(entryFragment, Fragment.class);
    }

    public final void addFragment(Fragment fragment) {
        final AlContext.Options options = AlContext.options();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction()
                .setCustomAnimations(options.startInAnim,
                        options.startOutAnim,
                        options.finishInAnim,
                        options.finishOutAnim);
        // The back stack entry is named after the fragment class, so a back press pops this
        // addition and plays the third and fourth (pop) animations.
        ft.addToBackStack(fragment.getClass().getName());
        // commitAllowingStateLoss lets the commit go through even after state has been saved, but
        // such a change is not kept if the activity is later restored.
        ft.add(Res.id("thee_ope_fragment_container"), fragment)
                .commitAllowingStateLoss();
    }

    public void finishWithError() {
        // The toast needs an application context; without one the activity just finishes.
        if (AlContext.appContext() != null) {
            ActivityExt.toast(Res.string("thee_error_broken_state"));
        }
        // Goes to super.finish directly, so the overridden finish's transition and the fragment
        // notice are skipped.
        super.finish();
    }

    @Override
    public void finish() {
        super.finish();

        // useTransition defaults to true when the extra is absent; if options are null nothing is
        // overridden and the system animation plays.
        if (useTransition) {
            AlContext.Options options = AlContext.options();
            if (options != null) {
                overridePendingTransition(options.finishInAnim, options.finishOutAnim);
            }
        } else {
            // With transitions off, a fade pair is still used rather than no animation.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        // notify the visible fragment (or the only one) that the activity is finishing
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            // With exactly one fragment it is notified even when not visible; otherwise only the
            // first visible AbsFragment gets onActivityFinish.
            if (fragment instanceof AbsFragment && (fragment.isVisible() || fragments.size() == 1)) {
                ((AbsFragment) fragment).onActivityFinish();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof AbsFragment) {
                // The first visible AbsFragment that returns true consumes the press; if none
                // does, the default handling pops the back stack or finishes.
                if (fragment.isVisible() && ((AbsFragment) fragment).onBackPressed()) {
                    return;
                }
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Extras are read first because the theme, layout and fragment all come from them.
        if (!readIntentExtras()) {
            finishWithError();
            return;
        }
        AlLog.v("AbsActivity args: %s, %s, %s, %s(themeId), %s(useTransition)",
                entryFragment, String.valueOf(passthroughArgs),
                screenOrientation, themeRes, useTransition);

        if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(screenOrientation);
        }
        Fragment fragment = createFragment(entryFragment);
        if (fragment == null) {
            finishWithError();
            return;
        }

        // A null passthrough bundle leaves the fragment with no arguments.
        fragment.setArguments(passthroughArgs);
        // setTheme runs before setContentView so the theme applies to the inflated layout; 0 keeps
        // the manifest theme.
        if (themeRes != 0) {
            setTheme(themeRes);
        }

        if (AlContext.options().compatNotchScreen) {
            NotchScreenCompat.supportActivity(this);
        }
        setContentView(layoutRes);
        // Only on a first start. After recreation the fragment manager restores the previous
        // fragment, and the instance made above is not added.
        if (state == null) {
            getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_NONE)
                    .replace(Res.id("thee_ope_fragment_container"), fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Uses the same animation set as addFragment but replaces whatever occupies the container
     * instead of adding on top.
     */
    public final void replaceFragment(Fragment fragment, boolean addToBackStack) {
        final AlContext.Options options = AlContext.options();
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction()
                .setCustomAnimations(options.startInAnim, options.startOutAnim,
                        options.finishInAnim, options.finishOutAnim);
        // Without a back stack entry, a back press cannot return to the replaced fragment.
        if (addToBackStack) {
            ft.addToBackStack(fragment.getClass().getName());
        }
        ft.replace(Res.id("thee_ope_fragment_container"), fragment)
                .commitAllowingStateLoss();
    }

    public final boolean readIntentExtras() {
        if (AlContext.appContext() == null) {
            return false;
        }
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        // Missing extras fall back to the default support layout, the theme from
        // AlContext.activityTheme(), transitions on, and an unspecified orientation.
        layoutRes = intent.getIntExtra(KEY_ACTIVITY_LAYOUT, Res.layout("thee_ope_support_activity"));
        themeRes = intent.getIntExtra(KEY_ACTIVITY_THEME, AlContext.activityTheme());
        useTransition = intent.getBooleanExtra(KEY_USE_TRANSITION, true);
        entryFragment = intent.getStringExtra(KEY_ENTRY_FRAGMENT);
        passthroughArgs = intent.getBundleExtra(KEY_PASSTHROUGH_ARGS);
        screenOrientation = intent.getIntExtra(KEY_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Only the entry fragment name is required; every other value has a default or may be
        // null.
        return !TextUtils.isEmpty(entryFragment);
    }

    public static final class Launcher {
        public final Activity activity;
        public final Intent intent;
        /**
         * Fragment arguments are gathered here and reach the intent only in start, so args(bundle)
         * followed by arg calls writes into the new bundle.
         */
        public Bundle args;

        public Launcher(Activity activity, Class<? extends AbsActivity> clz) {
            this.activity = activity;
            this.args = new Bundle();
            this.intent = new Intent(activity, clz);
        }

        /**
         * The Integer is unboxed for putInt, so it must not be null; the Boolean overload has the
         * same rule.
         */
        public Launcher arg(String key, Integer i) {
            args.putInt(key, i);
            return this;
        }

        public Launcher arg(String key, String value) {
            args.putString(key, value);
            return this;
        }

        public Launcher arg(String key, Boolean value) {
            args.putBoolean(key, value);
            return this;
        }

        public Launcher arg(String key, Serializable serializable) {
            args.putSerializable(key, serializable);
            return this;
        }

        /**
         * Replaces the whole bundle and drops anything earlier arg calls put in.
         */
        public Launcher args(Bundle bundle) {
            this.args = bundle;
            return this;
        }

        public Launcher fragment(Class<? extends AbsFragment> clz) {
            intent.putExtra(KEY_ENTRY_FRAGMENT, clz.getName());
            return this;
        }

        public Launcher theme(int themeRes) {
            intent.putExtra(KEY_ACTIVITY_THEME, themeRes);
            return this;
        }

        public Launcher layout(int layoutRes) {
            intent.putExtra(KEY_ACTIVITY_LAYOUT, layoutRes);
            return this;
        }

        public Launcher useTransition(boolean used) {
            intent.putExtra(KEY_USE_TRANSITION, used);
            return this;
        }

        public Launcher orientation(int orientation) {
            intent.putExtra(KEY_SCREEN_ORIENTATION, orientation);
            return this;
        }

        /**
         * Nothing is launched when AlChecker reports the activity as not valid.
         */
        public void start() {
            if (AlChecker.isActivityValid(activity)) {
                intent.putExtra(KEY_PASSTHROUGH_ARGS, args);
                ActivityExt.start(activity, intent);
            }
        }
    }
}
