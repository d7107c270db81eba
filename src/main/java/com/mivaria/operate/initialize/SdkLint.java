package com.mivaria.operate.initialize;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks how the game integrated the SDK: the manifest must declare the SDK's activity, its
 * FileProvider ({@code <package>.<authority>.FileProvider}) and the permissions the SDK needs.
 * Each gap is one {@link Issue}; when there are any, {@link #check(Activity)} logs them and shows
 * them in the dialog the online lint prompt describes, each linked to its help page. With debug
 * on, passing checks are logged too.
 */
class SdkLint {

    /**
     * Each entry that the manifest does not request becomes an Issue with the key "permission".
     */
    public static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
    };

    public static class Issue {
        /** Stable key, used as the anchor of the help page. */
        public final String key;
        /** What is missing, as shown to the developer. */
        public final String name;

        public Issue(String key, String name) {
            this.key = key;
            this.name = name;
        }

        /**
         * The help page of this issue: helpUrl with the key as its fragment, e.g.
         * "https://help.example/lint#permission". An empty helpUrl gives "#key".
         */
        public String buildUrl(String helpUrl) {
            String base = helpUrl == null ? "" : helpUrl;
            int hash = base.indexOf('#');
            if (hash >= 0) {
                base = base.substring(0, hash);
            }
            return base + "#" + Uri.encode(key);
        }

        @Override
        public String toString() {
            return key + ": " + name;
        }
    }

    public final Context context;
    public final boolean debug;
    public final ConfigModel.LintPrompt prompt;

    public SdkLint(Context context, boolean debug, ConfigModel.LintPrompt prompt) {
        this.context = context;
        this.debug = debug;
        this.prompt = prompt;
    }

    public List<Issue> lint() {
        List<Issue> issues = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();

        try {
            // getActivityInfo throws NameNotFoundException when the manifest does not declare the
            // component; that exception is the signal.
            pm.getActivityInfo(new ComponentName(context, OperateActivity.class), 0);
            passed("activity");
        } catch (PackageManager.NameNotFoundException e) {
            issues.add(new Issue("activity", OperateActivity.class.getName()));
        }

        // For example, package "com.example.game" with authority "op" gives
        // "com.example.game.op.FileProvider".
        String authority = pkg + "." + AlContext.options().authority + ".FileProvider";
        // resolveContentProvider returns null when no provider with this authority is installed.
        ProviderInfo provider = pm.resolveContentProvider(authority, 0);
        if (provider == null) {
            issues.add(new Issue("provider", authority));
        } else {
            passed("provider");
        }

        List<String> requested = new ArrayList<>();
        try {
            // If the package info cannot be read, requested stays empty and every required
            // permission is reported as missing.
            PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                requested.addAll(Arrays.asList(info.requestedPermissions));
            }
        } catch (PackageManager.NameNotFoundException e) {
            AlLog.e(e, "[Lint] no package info: %s", e.getMessage());
        }
        // All permission issues share the key "permission" and therefore the same help anchor.
        for (String permission : REQUIRED_PERMISSIONS) {
            // This checks the manifest request, not a runtime grant; both required permissions are
            // normal ones, granted at install.
            if (requested.contains(permission)) {
                passed(permission);
            } else {
                issues.add(new Issue("permission", permission));
            }
        }
        return issues;
    }

    public final void passed(String what) {
        if (debug) {
            AlLog.v("[Lint] ok: %s", what);
        }
    }

    /**
     * lint runs on the calling thread. With no issues nothing is logged beyond the debug "ok"
     * lines.
     */
    public void check(Activity activity) {
        List<Issue> issues = lint();
        if (issues.isEmpty()) {
            return;
        }
        for (Issue issue : issues) {
            AlLog.w("thee OPERATE WARNING: sdk integration issue %s", issue);
        }
        // A config without lint_prompt has an empty title, so the issues are only logged and no
        // dialog is shown.
        if (prompt != null && !TextUtils.isEmpty(prompt.title) && AlChecker.isActivityValid(activity)) {
            new SdkIssueDialog(activity, issues, prompt).show();
        }
    }
}
