/*
 * Holds the one loaded implementation as a process-wide singleton: DLLLoader fills it through
 * attach, and callers then read its class loader, resources, entry object and version through
 * getters. In apk modes, getTheme and getLayoutInflator wrap the host context in ImplContext so
 * that layouts, assets, themes and classes resolve against the implementation's resources and
 * class loader. Builtin mode returns the host's own objects unchanged. The theme is built lazily
 * and reset on every attach. onGameStart records the game activity weakly so that DLLProvider can
 * prefer it.
 */
package com.mivaria.operate.dll;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.LayoutInflater;

import com.mivaria.operate.support.AlLog;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * 已加载的动态实现（impl）：它的 ClassLoader、资源、入口对象，以及宿主提供给 impl 的 {@link DLLProvider}。
 * 由 {@link DLLLoader} 按 {@link LoadStrategy} 装入；Builtin 模式下类与资源就是应用自身的。
 */
public class DLLImplApk {

    /**
     * Every load attaches to this same object, so a new load overwrites the previous state rather
     * than creating another instance.
     */
    public static final DLLImplApk INSTANCE = new DLLImplApk();

    public LoadStrategy mode;
    public Descriptor descriptor;
    public ClassLoader classLoader;
    public Resources resources;
    public Resources.Theme theme;
    public String implPkgName;
    public String mainPkgName;
    public Object implObject;
    public String trackId;
    public DLLProvider provider;
    /**
     * Weak, so holding the game screen does not keep a finished activity alive; get() returns null
     * once it has been collected.
     */
    public WeakReference<Activity> gameActivityRef;
    public int hostSdkVersion;

    public static DLLImplApk singleton() {
        return INSTANCE;
    }

    /**
     * Called by DLLLoader, on a background thread for Internal and External loads. It gives each
     * load a fresh random trackId and clears the cached theme so that getTheme rebuilds it from
     * the new resources. provider and gameActivityRef are not touched, so they survive a reload.
     */
    final synchronized void attach(LoadStrategy mode, Descriptor descriptor, ClassLoader classLoader,
                                   Resources resources, String implPkgName, Object implObject, Context ctx) {
        this.mode = mode;
        this.descriptor = descriptor;
        this.classLoader = classLoader;
        this.resources = resources;
        this.theme = null;
        this.implPkgName = implPkgName;
        // The host app's package from the context; implPkgName can differ from it in apk modes.
        this.mainPkgName = ctx.getPackageName();
        this.implObject = implObject;
        this.trackId = UUID.randomUUID().toString();
    }

    /**
     * 游戏开始：记下游戏界面，{@link DLLProvider#gameActivity()} 优先使用它
     */
    public void onGameStart(Context context, int sdkVersion) {
        AlLog.v("[DLL] game start: %s, sdk %s", context, sdkVersion);
        this.hostSdkVersion = sdkVersion;
        // Only an Activity is kept; any other context leaves the previously stored activity in
        // place.
        if (context instanceof Activity) {
            gameActivityRef = new WeakReference<>((Activity) context);
        }
    }

    public Activity getGameActivity() {
        return gameActivityRef == null ? null : gameActivityRef.get();
    }

    public DLLProvider getProvider() {
        return provider;
    }

    public void setProvider(DLLProvider provider) {
        this.provider = provider;
    }

    public boolean hasImplObject() {
        return implObject != null;
    }

    /**
     * @return 入口对象，不是该类型时为 null
     */
    public <T> T getImplObject(Class<T> type) {
        // isInstance is false for null, so a missing entry object also gives null.
        return type.isInstance(implObject) ? type.cast(implObject) : null;
    }

    public String getMode() {
        // Gives an empty string before any attach, because mode is still null then.
        return mode == null ? "" : mode.name();
    }

    public boolean isBuiltinMode() {
        return mode == LoadStrategy.Builtin;
    }

    /**
     * 从 apk（服务端下发或 assets 内置）加载的实现
     */
    public boolean isExternalMode() {
        // Builtin and the unattached state (null mode) both give false.
        return mode == LoadStrategy.External || mode == LoadStrategy.Internal;
    }

    public String getTrackId() {
        return trackId;
    }

    public int getVersionCode() {
        return descriptor == null ? 0 : descriptor.versionCode;
    }

    public String getVersionSymbol() {
        // For example, External with versionName "2.1" and code 300 gives "External-2.1(300)".
        if (descriptor == null) return "none";
        return getMode() + "-" + descriptor.versionName + "(" + descriptor.versionCode + ")";
    }

    public String getMainPkgName() {
        return mainPkgName;
    }

    public String getImplPkgName() {
        return implPkgName;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public Resources getResources() {
        return resources;
    }

    public AssetManager getAssets() {
        // Needs a prior attach, because resources is null until then.
        return resources.getAssets();
    }

    /**
     * apk 模式下使用 impl 资源上的主题（内容取自 base）；Builtin 模式下就是 base
     */
    public Resources.Theme getTheme(Resources.Theme base) {
        // Builtin uses the host's resources, so the host theme already resolves every attribute.
        if (isBuiltinMode() || resources == null) return base;
        if (theme == null) {
            theme = resources.newTheme();
            // setTo copies the base theme's applied styles onto a theme bound to the impl
            // resources. The result is cached, so later changes to base are not picked up until
            // the next attach resets it.
            theme.setTo(base);
        }
        return theme;
    }

    /**
     * 能解析 impl 布局的 LayoutInflater：apk 模式下换成 impl 的资源与 ClassLoader
     */
    public LayoutInflater getLayoutInflator(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (isBuiltinMode() || resources == null) return inflater;
        // cloneInContext returns an inflater bound to ImplContext, so inflated views and their
        // resource ids come from the impl apk.
        return inflater.cloneInContext(new ImplContext(context));
    }

    public int getDialogTheme() {
        // The style is looked up by name in the impl package; getIdentifier returns 0 when it is
        // absent.
        return resources.getIdentifier("thee.Theme.Dialog.Base", "style", implPkgName);
    }

    public int getDialogTransition() {
        return resources.getIdentifier("thee.Operate.Anim.Slide", "style", implPkgName);
    }

    @Override
    public String toString() {
        return "DLLImplApk{" +
                "mode=" + mode +
                ", implPkgName='" + implPkgName + '\'' +
                ", descriptor=" + descriptor +
                '}';
    }

    /**
     * 以 impl 的资源和类为准的 Context
     */
    class ImplContext extends ContextWrapper {

        ImplContext(Context base) {
            super(base);
        }

        @Override
        public Resources getResources() {
            return resources;
        }

        @Override
        public AssetManager getAssets() {
            return resources.getAssets();
        }

        @Override
        public ClassLoader getClassLoader() {
            return classLoader;
        }

        @Override
        public Resources.Theme getTheme() {
            // Delegates to the outer getTheme, so every ImplContext shares the one cached theme.
            return DLLImplApk.this.getTheme(getBaseContext().getTheme());
        }
    }
}
