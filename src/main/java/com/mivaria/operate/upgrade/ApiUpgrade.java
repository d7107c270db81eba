package com.mivaria.operate.upgrade;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.TaskDownload;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;

public class ApiUpgrade {

    /**
     * Bytes per megabyte, e.g. 15728640 / 1048576 = 15.0.
     */
    public static final float BYTES_PER_MB = 1048576f;

    /**
     * Only the latest download is kept so cancelDownload can reach it. Each download call replaces
     * it.
     */
    public static TaskDownload downloadTask;

    public static void check(UpgradeProgress<UpgradeInfo> progress) {
        new TaskCheck(progress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetch(final AlListener<UpgradeModel> listener) {
        new UpgradeProvider().requestUpgrade(listener);
    }

    public static void show(UpgradeModel model, DialogInterface.OnDismissListener dismissListener) {
        UpgradeController.show(model, dismissListener);
    }

    /**
     * Progress value 5 marks the hand-off to the installer. Failing to launch the installer, or
     * having no file, finishes with code 3.
     */
    public static void install(final UpgradeModel model, final UpgradeProgress<Void> progress) {
        if (model.hasLocalApk()) {// Case 1: A full-package is available and ready for install.
            progress.onProgress(5L);
            if (!App.install(new File(model.getTempFilePath()))) {
                progress.onFinished(3, Res.getString(Res.string("thee_ope_upd_error_launch_apk_installer")),
                        null);
            }
        } else if (model.hasLocalPatch()) {// Case 2: A patch is available and must be merged to full-package.

            // INFO: Patch merging is a continuous operation that should only be performed
            // in one time, so here delegates progress listener for wrapping and switches the
            // model to the merged full package when merging succeeds.
            TaskMerge merge = new TaskMerge();
            // Wraps the caller's listener so the model can be switched to the merged package once
            // merging succeeds.
            merge.setProgress(new UpgradeProgress<Void>() {
                @Override
                public void onStart() {
                    progress.onStart();
                }

                @Override
                public void onProgress(long... state) {
                    progress.onProgress(state);
                    // TaskMerge sends 5 only after a successful merge. From then on the model
                    // points at the merged APK, so a later install call takes Case 1 instead of
                    // merging again.
                    if (state[0] == 5L) {
                        model.useLocalApk();
                        // Note: here we only notify that install state taken away, real install
                        // detail (PackageInstaller) can't be detected from SDK side. We mean
                        // not a strict install progress.
                    }
                }

                @Override
                public void onFinished(int code, String message, Void data) {
                    progress.onFinished(code, message, null);
                }
            });
            // TaskMerge reads params[0] as the source APK and params[1] as the downloaded patch.
            merge.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model.getSourceDir(), model.getTempFilePath());
        } else {// Case 3: No file available.
            progress.onFinished(3, Res.getString(Res.string("thee_ope_upd_error_no_file")), null);
        }
    }

    public static void download(final UpgradeModel model, final UpgradeProgress<Void> progress) {
        final String path = model.getTempFilePath();
        downloadTask = new TaskDownload(new AlProgress<Void>() {

            @Override
            public void onStart() {
                progress.onStart();
            }

            @Override
            public void onProgress(long... state) {
                progress.onProgress(state);
            }

            @Override
            public void onFinished(AlResult<Void> result) {
                int code = result.code();
                progress.onFinished(code, result.message(), (Void) result.data());

                // Both 0 and -1 are treated as a usable file. markLocalApkReady flags a patch or a
                // full package depending on the upgrade type.
                if (code == 0 || code == -1) {
                    model.markLocalApkReady();
                }
            }
        });

        if (SdkFileIO.touchIfNeed(path)) {// NOTE: try create new file if not exist.
            SdkFileIO.chmod(path);// NOTE: chmod to rd+w to other apps(needed by patch merging).
            if (model.isPatchUpgrade()) {// Case 1: Patch available, download patch
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        model.getPatchUrl(), path, model.getPatchMd5());
            } else {// Case 2: Download full package directly
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        model.getApkUrl(), path, model.getApkMd5());
            }
        } else {
            // The file could not be created, so this fails with code 3 before any task runs.
            progress.onFinished(3, Res.getString(Res.string("thee_download_error_io")), null);
        }
    }

    /**
     * Cancels with interruption, then clears the field so a second call does nothing.
     */
    public static void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }
}
