/*
 * Forwards activity pause and resume events to one AlWebView, but only for activities added with
 * addActivity. register hooks the application-wide lifecycle callbacks, and unregister removes
 * them. Pause and resume are the only callbacks that do anything.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.mivaria.operate.support.component.webview.AlWebView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class WebViewVideoLifecycleHelper implements Application.ActivityLifecycleCallbacks {

    public final Application application;
    public final AlWebView webView;
    public final Set<Activity> activities;

    public WebViewVideoLifecycleHelper(Application application, AlWebView webView) {
        this.application = application;
        this.webView = webView;
        // A weak-keyed set lets tracked activities be garbage-collected without calling
        // removeActivity. The set is not synchronized, so it should be used from the main thread,
        // where the lifecycle callbacks run.
        this.activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    }

    public void register() {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void unregister() {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Events from activities that were never added are ignored.
        if (activities.contains(activity)) {
            webView.onResume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activities.contains(activity)) {
            webView.onPause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
