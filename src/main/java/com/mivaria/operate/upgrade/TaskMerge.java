/*
 * Merges a downloaded patch with the installed source package on a pool thread, using a native
 * call. The merged package is written next to the patch, at the patch path minus ".patch".
 * Progress 4 is reported before the work starts. On success, progress 5 is reported and the
 * installer is launched. On failure, the result code is reported and the partial output is
 * deleted.
 */
package com.mivaria.operate.upgrade;

import android.os.AsyncTask;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;

class TaskMerge extends AsyncTask<String, Void, AlResult<Void>> {

    public UpgradeProgress<Void> progress;
    /**
     * Set on the background thread and read in onPostExecute. It stays null when the access check
     * fails, which is why the cleanup checks for null.
     */
    public String outputPath;

    /**
     * The result is compared with 0 below, and 0 counts as success.
     */
    public native static int applyPatch(String libPatch, String libSrc, String libOutput);

    public void setProgress(UpgradeProgress<Void> progress) {
        this.progress = progress;
    }

    @Override
    public void onPreExecute() {
        if (progress != null) {
            progress.onProgress(4L);
        }
    }

    @Override
    public AlResult<Void> doInBackground(String... params) {
        int result;
        // The source path comes first and the patch second, matching ApiUpgrade, which passes
        // getSourceDir() and then getTempFilePath().
        String libSrc = params[0];
        String libPatch = params[1];

        if (!SdkFileIO.accessible(libPatch) || !SdkFileIO.accessible(libSrc)) {
            return new AlResult<Void>(1, false,
                    Res.string("thee_ope_upd_error_file_access"));
        } else {
            // Example: "/d/game.apk.patch" becomes "/d/game.apk". This is the same path that
            // UpgradeModel.useLocalApk builds when progress 5 arrives.
            outputPath = libPatch.replace(".patch", "");

            SdkFileIO.rm(outputPath);// NOTE: rm stale output file first.
            if (!SdkFileIO.touchIfNeed(outputPath)) {
                return new AlResult<Void>(1, false,
                        Res.string("thee_ope_upd_error_merge_io"));
            }

            SdkFileIO.chmod(outputPath);

            // NOTE: attention the param of native: outputPath not source path, otherwise it'll
            // produce error output file!
            result = applyPatch(libPatch, libSrc, outputPath);
        }

        // Error codes used here: 1 means a file could not be accessed or created, and 2 means the
        // native merge failed.
        return result == 0 ? AlResult.OK : new AlResult<Void>(2, false,
                Res.string("thee_ope_upd_error_merge_xdelta3"));
    }

    @Override
    public void onPostExecute(AlResult<Void> aVoid) {
        if (progress != null) {
            if (aVoid.success()) {
                progress.onProgress(5L);
                // A false result from install is reported as code 3. A successful launch reports
                // no onFinished from this task.
                if (!App.install(new File(outputPath))) {
                    progress.onFinished(3, Res.getString(Res
                            .string("thee_ope_upd_error_launch_apk_installer")), null);
                }
            } else {
                progress.onFinished(aVoid.code(), aVoid.message(), null);
                if (outputPath != null) {
                    SdkFileIO.rm(outputPath);
                }
            }
        } else {
            AlLog.v("Patch merge finished, bug progress listener is null");
        }
    }
}
