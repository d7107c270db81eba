/*
 * Keeps the support layer's process-wide state in static fields: the application context, the
 * Options the host built, swappable user and property containers, and a thread pool made on first
 * use. Building Options already stores the context, so resource reads work before init. init then
 * keeps the options, may turn debug logging on, starts NetworkContext with or without domain
 * recovery, and may install the crash interceptor. options() and executor() create defaults on
 * demand, so callers can use them before init.
 */
package com.mivaria.operate.support;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.mivaria.operate.support.crash.CrashInterceptor;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.UserAgent;
import com.mivaria.operate.support.network.toolbox.DomainRecovery;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide state of the support layer: the application context, the options it was
 * initialised with, the user and property containers, and a shared executor.
 */
public class AlContext {

    /**
     * Set twice: first by the Options constructor, then again by init from opts.context.
     */
    public static Context appContext;
    public static Options options;
    /**
     * This anonymous implementation keeps every default, so each getter answers null until
     * withUser replaces it.
     */
    public static UserContainer userContainer = new UserContainer() {
    };
    public static PropertyContainer propertyContainer = new PropertyContainer() {
    };
    /**
     * Stays null until the first executor() call.
     */
    public static ExecutorService executor;

    /**
     * Sets the log tag; "debug" makes verbose logging visible.
     */
    public static void initLog(String tag, String buildType) {
        // Only the exact lowercase "debug" turns verbose logging on; "Debug" or null leave it off.
        AlLog.init(tag, "debug".equals(buildType));
    }

    /**
     * Keeps the options, starts the network layer (with domain recovery when set) and installs
     * the crash interceptor when uploadCrash is on.
     */
    public static void init(Options opts) {
        options = opts;
        appContext = opts.context;
        // The option can only switch logging on; false leaves whatever initLog set.
        if (opts.debuggable) {
            AlLog.debuggable = true;
        }
        // domainGroups alone picks the branch. On the plain branch, checkUrls and the listener are
        // not passed on. mainDir() also creates the SDK directory as a side effect.
        if (opts.domainGroups != null) {
            NetworkContext.init(appContext, opts.domainGroups, opts.checkUrls,
                    opts.mainDir().getAbsolutePath(), opts.recoveryListener);
        } else {
            NetworkContext.init(appContext);
        }
        // The crash interceptor is installed only when uploadCrash was set.
        if (opts.uploadCrash) {
            CrashInterceptor.init();
        }
        AlLog.v("[AlContext] init with options: %s", opts);
    }

    public static Context appContext() {
        return appContext;
    }

    /**
     * Before init this holds empty options, so readers never see null.
     */
    public static Options options() {
        // The fallback is stored and returned from then on until init replaces it. Its
        // sdkBuildType is "release", so isDebugBuildType stays false.
        if (options == null) {
            options = new Options(appContext);
        }
        return options;
    }

    public static boolean isDebugBuildType() {
        // This reads the build type from the options, which is separate from the logging switch
        // that initLog sets.
        return "debug".equals(options().sdkBuildType);
    }

    public static void withUser(UserContainer container) {
        // Nothing is cached, so every later user() call returns the new container.
        userContainer = container;
    }

    public static void withProperty(PropertyContainer container) {
        propertyContainer = container;
    }

    public static UserContainer user() {
        return userContainer;
    }

    public static PropertyContainer properties() {
        return propertyContainer;
    }

    /**
     * synchronized, so two threads making the first call cannot each create a pool. The cached
     * pool starts threads on demand and reuses idle ones.
     */
    public static synchronized ExecutorService executor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    public static View inflate(int layoutRes) {
        // With a null root, the layout's root view has no parent, so its layout_ attributes are
        // not applied. The layout is themed by the application context.
        return LayoutInflater.from(appContext).inflate(layoutRes, null);
    }

    public static int activityTheme() {
        // Returns 0 until theme(...) is set.
        return options().theme;
    }

    public static NetworkImageLoader imageLoader() {
        return NetworkImageLoader.defaultLoader();
    }

    /**
     * The signed-in user, read when needed. Every value is null until withUser.
     */
    public interface UserContainer {
        default String id() {
            return null;
        }

        default String account() {
            return null;
        }

        default String nick() {
            return null;
        }

        default String token() {
            return null;
        }
    }

    /**
     * Device and session properties, read when needed. Every value is null until withProperty.
     */
    public interface PropertyContainer {
        default String deviceId() {
            return null;
        }

        default Activity gameActivity() {
            return null;
        }
    }

    /**
     * Builder of the support layer's settings.
     */
    public static class Options {
        public final Context context;
        public String appId;
        public String sdkProgramName;
        public String sdkDisplayName;
        public String sdkVersion;
        /**
         * Defaults to "release", so isDebugBuildType is false unless this is set.
         */
        public String sdkBuildType = "release";
        public String authority;
        public boolean debuggable;
        /**
         * Both collections start empty and are changed in place by the setters below.
         */
        public List<UserAgent> userAgents = new ArrayList<>();
        public Map<String, String> headers = new HashMap<>();
        public int theme;
        public int startInAnim;
        public int startOutAnim;
        public int finishInAnim;
        public int finishOutAnim;
        public int dialogAnim;
        public boolean compatNotchScreen;
        public boolean uploadCrash;
        public String[][] domainGroups;
        public String[] checkUrls;
        public DomainRecovery.Listener recoveryListener;

        /**
         * The constructor also sets AlContext.appContext, so building Options changes global state
         * before init runs.
         */
        public Options(Context context) {
            this.context = context;
            // Options are built before init, and their setters already read resources through Res.
            appContext = context;
        }

        public Options appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Options sdkProgramName(String sdkProgramName) {
            this.sdkProgramName = sdkProgramName;
            return this;
        }

        public Options sdkDisplayName(String sdkDisplayName) {
            this.sdkDisplayName = sdkDisplayName;
            return this;
        }

        public Options sdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Options sdkBuildType(String sdkBuildType) {
            this.sdkBuildType = sdkBuildType;
            return this;
        }

        public Options authority(String authority) {
            this.authority = authority;
            return this;
        }

        public Options debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        /**
         * Each call adds one more agent, appended after the system agent.
         */
        public Options userAgent(String text) {
            return userAgent(new UserAgent(text));
        }

        public Options userAgent(UserAgent userAgent) {
            // A null agent, or one with null text, is skipped without notice.
            if (userAgent != null && userAgent.text != null) {
                userAgents.add(userAgent);
            }
            return this;
        }

        /**
         * The full User-Agent that requests send.
         */
        public String userAgent() {
            // The text comes from Headers.userAgent(), not from this instance's fields.
            return com.mivaria.operate.support.network.Headers.userAgent();
        }

        public Options header(String key, String value) {
            // A repeated key keeps the last value. For example, header("A","1").header("A","2")
            // leaves "2".
            headers.put(key, value);
            return this;
        }

        public Options header(Map<String, String> map) {
            // A null map is ignored; keys in the map replace earlier values for the same key.
            if (map != null) headers.putAll(map);
            return this;
        }

        public Map<String, String> headers() {
            return headers;
        }

        public Options theme(int theme) {
            this.theme = theme;
            return this;
        }

        public Options startInAnim(int anim) {
            this.startInAnim = anim;
            return this;
        }

        public Options startOutAnim(int anim) {
            this.startOutAnim = anim;
            return this;
        }

        public Options finishInAnim(int anim) {
            this.finishInAnim = anim;
            return this;
        }

        public Options finishOutAnim(int anim) {
            this.finishOutAnim = anim;
            return this;
        }

        public Options dialogAnim(int anim) {
            this.dialogAnim = anim;
            return this;
        }

        public Options compatNotchScreen(boolean compat) {
            this.compatNotchScreen = compat;
            return this;
        }

        public Options uploadCrash(boolean upload) {
            this.uploadCrash = upload;
            return this;
        }

        /**
         * Hosts in each row back each other up; checkUrls[i] tells when row i's primary is back.
         */
        public Options useDomainRecovery(String[][] domainGroups, String[] checkUrls,
                                         DomainRecovery.Listener listener) {
            // Both arrays are kept as given, not copied; row i of domainGroups pairs with
            // checkUrls[i].
            this.domainGroups = domainGroups;
            this.checkUrls = checkUrls;
            this.recoveryListener = listener;
            return this;
        }

        /**
         * The SDK's own directory in internal storage, made on first use.
         */
        public File mainDir() {
            // A null program name falls back to "operate", giving a directory named operate under
            // getFilesDir().
            String name = sdkProgramName == null ? "operate" : sdkProgramName;
            File dir = new File(context.getFilesDir(), name);
            // The File is returned whether or not mkdirs succeeded.
            if (!dir.exists()) dir.mkdirs();
            return dir;
        }

        @Override
        public String toString() {
            // Leaves out the context, authority, animations and domain settings. User agents
            // appear only as a count, while headers are printed in full.
            return "Options{appId='" + appId + "', sdkProgramName='" + sdkProgramName
                    + "', sdkVersion='" + sdkVersion + "', sdkBuildType='" + sdkBuildType
                    + "', debuggable=" + debuggable + ", userAgents=" + userAgents.size()
                    + ", headers=" + headers + '}';
        }
    }
}
