package com.mivaria.operate.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkFileIO;
import com.mivaria.operate.support.security.Sign;

import java.io.File;

/**
 * Heavy-lifting part of the upgrade checker.<br/>
 * Retrieve source path of current apk and calculate it's md5 (IO heavy operation!), then send
 * the info to server to determine whether an upgrade exists. Otherwise proceed to error handling.
 */
class TaskCheck extends AsyncTask<Void, Void, AlResult<UpgradeModel>> {
    /**
     * AsyncTask runs onPreExecute and onPostExecute on the main thread, so progress callbacks
     * arrive there.
     */
    public final UpgradeProgress<UpgradeInfo> progress;

    public TaskCheck(UpgradeProgress<UpgradeInfo> progress) {
        this.progress = progress;
    }

    public final String getSourceDir() {
        ApplicationInfo info = App.applicationInfo();
        return info == null ? null : info.sourceDir;
    }

    /**
     * Runs off the main thread. It hashes the whole installed APK, which can take a while for
     * large packages.
     */
    @Override
    public void onPreExecute() {
        progress.onStart();
    }

    @Override
    public AlResult<UpgradeModel> doInBackground(Void... params) {
        // 1, get file for upgrade calculation.
        String source = getSourceDir();
        // Without a source path there is nothing to hash or compare, so this fails with code 3.
        if (source == null) {
            return new AlResult<>(3, false, Res.string("thee_ope_upd_check_source_error"));
        }

        // 2, choose default download dir
        String dir = chooseDownloadDir(source);

        // 3, init upgrade model.
        AlResult<UpgradeModel> result = UpgradeProvider.checkUpgrade(
                source, dir, Sign.md5(new File(source)));

        return result;
    }

    @Override
    public void onPostExecute(AlResult<UpgradeModel> ret) {
        progress.onFinished(ret.code(), ret.message(), ret.data());
    }

    /**
     * Choose a dir for upgrades calculation: the external files dir if it has enough free space,
     * otherwise the cache dir.
     */
    public final String chooseDownloadDir(String source) {
        // The cache branches create the directory and chmod it. The external path is returned as
        // built.
        String path = null;
        final String prog = AlContext.options().sdkProgramName;
        final Context context = AlContext.appContext();
        final String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            boolean found = false;

            File ext = context.getExternalFilesDir(null);
            if (ext != null && ext.exists()) {
                StatFs fs = new StatFs(ext.getPath());
                // Whole megabytes, truncated: a 15.9 MB file gives 15, and anything under 1 MB
                // gives 0.
                long size = new File(source).length() >> 20;// to M bytes
                // Free space in MB, computed as (blocks / 1024) * (blockSize / 1024). For example,
                // 2000000 blocks of 4096 bytes give 1953 * 4 = 7812.
                long free = (fs.getAvailableBlocks() >> 10) * (fs.getBlockSize() >> 10);

                // A 20 MB source needs more than 30 MB free.
                if (free > size * 1.5) {// 1.5X, a quite subjective value
                    found = true;
                    path = ext.getAbsolutePath() + File.separator + prog;
                }
            }

            if (!found) {
                path = context.getCacheDir().getAbsolutePath() + File.separator + prog;
                SdkFileIO.mkdirs(path);
                SdkFileIO.chmod(path);
            }
        } else {
            path = context.getCacheDir().getAbsolutePath() + File.separator + prog;
            SdkFileIO.mkdirs(path);
            SdkFileIO.chmod(path);
        }

        return path;
    }
}
