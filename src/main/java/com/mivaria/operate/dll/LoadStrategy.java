/*
 * Each constant implements load, which calls progress.onStart on the caller's thread and later
 * delivers one AlResult to onFinished. Builtin loads synchronously and calls onFinished on the
 * calling thread, so it runs on the main thread only when called from there. Internal and External
 * load on a new thread and post the result to the main looper through deliver. External first asks
 * ProviderExt for a server version; when that fails it falls back to loadInternal, which reads the
 * descriptor from assets, extracts the apk and loads it.
 */
package com.mivaria.operate.dll;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;

/**
 * 动态库的加载策略，由 {@link DLL#getStrategy()} 从 PublicSetting 读取，默认 External。
 * <ul>
 * <li>Builtin: 使用同一构建中的实现类（应用自身的 ClassLoader 与资源）</li>
 * <li>Internal: SDK assets 内置的 impl apk（{@link ProviderIn}）</li>
 * <li>External: 服务端下发的 impl apk（{@link ProviderExt}），没有可用版本时回退到 Internal</li>
 * </ul>
 * 结果都在主线程回调。
 */
enum LoadStrategy {

    Builtin {
        @Override
        public void load(Context ctx, AlProgress<DLLImplApk> progress) {
            progress.onStart();
            progress.onFinished(DLLLoader.loadBuiltin(ctx));
        }
    },

    Internal {
        @Override
        public void load(final Context ctx, final AlProgress<DLLImplApk> progress) {
            progress.onStart();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    deliver(progress, loadInternal(ctx));
                }
            }).start();
        }
    },

    External {
        @Override
        public void load(final Context ctx, final AlProgress<DLLImplApk> progress) {
            progress.onStart();
            ProviderExt.checkExternalDll(OperateProvider.getSdkVersion(), new AlProgress<Descriptor>() {
                @Override
                public void onFinished(final AlResult<Descriptor> result) {
                    // The load itself runs on its own thread rather than inside the check
                    // callback.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (result.success()) {
                                // The checked descriptor goes straight to the loader with no
                                // extraction step, so its apk must already sit at its path in the
                                // dll directory.
                                deliver(progress, DLLLoader.load(ctx, result.data(), External));
                            } else {
                                AlLog.v("[DLL] no external dll (%s), fall back to the internal one", result.message());
                                deliver(progress, loadInternal(ctx));
                            }
                        }
                    }).start();
                }
            });
        }
    };

    public abstract void load(Context ctx, AlProgress<DLLImplApk> progress);

    static AlResult<DLLImplApk> loadInternal(Context ctx) {
        Descriptor descriptor = ProviderIn.readInternalDescriptor(ctx);
        if (descriptor == null) {
            // Code 4 separates "no internal apk" from the code 3 load failures.
            return new AlResult<>(4, false, "no internal dll in assets");
        }
        // Extraction must come before DLLLoader.load, which fails with code 3 when the file is
        // missing or empty.
        if (!ProviderIn.extractImplApk(ctx, descriptor.implApk, descriptor.workspace)) {
            return new AlResult<>(3, false, "extract internal dll failed: " + descriptor.implApk);
        }
        return DLLLoader.load(ctx, descriptor, Internal);
    }

    static void deliver(final AlProgress<DLLImplApk> progress, final AlResult<DLLImplApk> result) {
        // Posting makes onFinished run on the main thread even though loading ran on a worker
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progress.onFinished(result);
            }
        });
    }
}
