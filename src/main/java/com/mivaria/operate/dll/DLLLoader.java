/*
 * Builds the DLLImplApk singleton either from the host's own classes or from an apk file on disk,
 * and reports the outcome as an AlResult: code 0 on success, 3 on failure. loadBuiltin fills a
 * Descriptor in code and instantiates the entry class through the app class loader. load parses
 * the apk with PackageManager to get its Resources, then creates an ImplClassLoader and
 * instantiates the entry class from it. Both end in DLLImplApk.attach, which replaces whatever was
 * loaded before. Any Throwable during loading is logged and turned into a failed result instead of
 * propagating.
 */
package com.mivaria.operate.dll;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;

import dalvik.system.DexClassLoader;

/**
 * 把 impl 装入 {@link DLLImplApk}：
 * 外部/内置的 impl apk 通过 DexClassLoader 与 apk 自身的资源加载；Builtin 直接使用应用自身的 ClassLoader 与资源。
 */
class DLLLoader {

    public static final String DLL_DIR = "operate_dll";
    public static final String BUILTIN_IMPL_CLASS = "com.mivaria.operate.impl.OperateImpl";
    public static final int BUILTIN_VERSION_CODE = 286;

    public static String getDllDir() {
        // getDir creates the directory when it is missing, inside the app's private data area.
        return AlContext.appContext().getDir(DLL_DIR, Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * 使用同一构建中的 impl 类
     */
    public static AlResult<DLLImplApk> loadBuiltin(Context context) {
        // Prefers the application context so that the long-lived singleton holds no activity.
        Context ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Descriptor descriptor = new Descriptor();
        descriptor.sdk = OperateProvider.PACKAGE_NAME;
        descriptor.versionName = OperateProvider.getSdkVersion();
        descriptor.versionCode = BUILTIN_VERSION_CODE;
        descriptor.implPkg = ctx.getPackageName();
        descriptor.implClass = BUILTIN_IMPL_CLASS;
        descriptor.workspace = "builtin";
        try {
            ClassLoader loader = ctx.getClassLoader();
            // Needs an accessible no-arg constructor; any exception from it lands in the catch
            // below.
            Object impl = loader.loadClass(descriptor.implClass).newInstance();
            DLLImplApk apk = DLLImplApk.singleton();
            apk.attach(LoadStrategy.Builtin, descriptor, loader, ctx.getResources(), ctx.getPackageName(), impl, ctx);
            return new AlResult<>(0, true, "builtin impl loaded", apk);
        } catch (Throwable t) {
            AlLog.e(t, "[DLL] load builtin impl failed: %s", t.getMessage());
            return new AlResult<>(3, false, Misc.toString(t));
        }
    }

    /**
     * 加载描述中的 impl apk：类来自 apk 的 dex（impl 包内的类优先从 apk 中取），资源来自 apk 本身
     */
    public static AlResult<DLLImplApk> load(Context ctx, Descriptor descriptor, LoadStrategy mode) {
        String path = descriptor.getImplApkAbsPath();
        File apkFile = new File(path);
        // A missing or empty file fails early with code 3, before PackageManager is touched.
        if (!apkFile.isFile() || apkFile.length() <= 0) {
            return new AlResult<>(3, false, "impl apk not found: " + path);
        }
        try {
            // Optimized dex output goes to an odex directory beside the apk, for example
            // <dllDir>/external/odex for workspace external.
            File optimizedDir = new File(apkFile.getParentFile(), "odex");
            SdkFileIO.mkdirsIfNeed(optimizedDir);
            PackageManager pm = ctx.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(path, 0);
            if (info == null || info.applicationInfo == null) {
                return new AlResult<>(3, false, "impl apk can not be parsed: " + path);
            }
            // getResourcesForApplication builds Resources from these source paths, so both must
            // point at the apk file.
            info.applicationInfo.sourceDir = path;
            info.applicationInfo.publicSourceDir = path;
            Resources resources = pm.getResourcesForApplication(info.applicationInfo);
            // The descriptor's implPkg wins; a null or empty value falls back to the package
            // declared in the apk.
            String implPkg = descriptor.implPkg == null || descriptor.implPkg.isEmpty() ? info.packageName : descriptor.implPkg;

            // Native libraries are searched in the host's library directory. The host class loader
            // is the parent for every class outside the impl package.
            ClassLoader loader = new ImplClassLoader(path, optimizedDir.getAbsolutePath(),
                    ctx.getApplicationInfo().nativeLibraryDir, ctx.getClassLoader(), packageOf(descriptor.implClass));
            Object impl = loader.loadClass(descriptor.implClass).newInstance();
            DLLImplApk apk = DLLImplApk.singleton();
            apk.attach(mode, descriptor, loader, resources, implPkg, impl, ctx);
            AlLog.v("[DLL] impl apk loaded: %s", descriptor);
            return new AlResult<>(0, true, "impl apk loaded", apk);
        } catch (Throwable t) {
            AlLog.e(t, "[DLL] load impl apk failed: %s", t.getMessage());
            return new AlResult<>(3, false, Misc.toString(t));
        }
    }

    /**
     * For example, "com.a.b.Impl" gives "com.a.b". A null name, a name without a dot, or one
     * starting with a dot gives "", which turns off the impl-first lookup.
     */
    static String packageOf(String className) {
        int dot = className == null ? -1 : className.lastIndexOf('.');
        return dot > 0 ? className.substring(0, dot) : "";
    }

    /**
     * impl 包（入口类所在的包及其子包）中的类先从 apk 的 dex 里找，其余类（SDK 的 support、dll 等接口）交给宿主
     */
    static class ImplClassLoader extends DexClassLoader {
        final String implPrefix;

        ImplClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent, String implPackage) {
            super(dexPath, optimizedDirectory, librarySearchPath, parent);
            // The trailing dot makes "com.a.b" match its subpackages but not "com.a.bc".
            this.implPrefix = implPackage.isEmpty() ? null : implPackage + ".";
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // For impl classes the apk's own copy wins, even when the host has a class with the
            // same name.
            if (implPrefix != null && name.startsWith(implPrefix)) {
                // Locks the loader so that two threads cannot define the same class twice.
                synchronized (this) {
                    Class<?> c = findLoadedClass(name);
                    if (c == null) {
                        try {
                            c = findClass(name);
                        } catch (ClassNotFoundException e) {
                            // When the class is not in the dex, normal parent-first lookup takes
                            // over.
                            return super.loadClass(name, resolve);
                        }
                    }
                    return c;
                }
            }
            return super.loadClass(name, resolve);
        }
    }
}
