/*
 * Runs one file download at a time on AsyncTask's thread pool, writing to a temporary path and
 * renaming it to the final path when the task ends with a success or error code. The static
 * downloadTask is the shared state: startDownload ignores calls while it runs, and cancelDownload
 * cancels and clears it. Callbacks go to the caller's DownloadProgress, and after a successful
 * rename a fetched client code is written into the file.
 */
package com.mivaria.operate.action;

import android.os.AsyncTask;

import com.m.channel.writer.BlockWriter;
import com.mivaria.operate.account.apk.ClientCodeReceiver;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.TaskDownload;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.persist.SdkFileIO;
import com.mivaria.operate.support.persist.SdkPreference;

import java.io.File;

public class ApiVendingDownload {

    public static final float MEGABYTE = 1024.0f * 1024.0f;

    public static TaskDownload downloadTask;

    /*****************************
     * 开始下载
     ****************************/
    public static void startDownload(UrlProjection projection,
                                     final DownloadProgress<Void> progress) {

        final String filepath;
        final String tempFilepath;
        filepath = projection.filepath();
        tempFilepath = projection.tempFilepath();

        // Only a task still RUNNING blocks a new start, and the call then returns without
        // notifying progress.
        if (null != downloadTask
                && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        downloadTask = new TaskDownload(new AlProgress<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                final int code = result.code();
                // The caller hears the result before the rename, so the file may still sit at the
                // temporary path when onResult runs.
                progress.onResult(code, result.message(), result.data());
                if (code == DownloadProgress.SUCCESS
                        || code == DownloadProgress.ERROR) {
                    final File file = new File(tempFilepath);
                    boolean success = file.renameTo(new File(filepath));
                    if (success) {
                        // 标记为下载完成
                        projection.setStatus(8);
                        // The client code is fetched asynchronously and written only on a
                        // successful fetch; a failed fetch leaves the renamed file as downloaded.
                        ClientCodeReceiver.fetchClientCode(clientCodeResult -> {
                            if (clientCodeResult.success()) {
                                BlockWriter.write(new File(filepath), clientCodeResult.data());
                            }
                        });
                    }
                }
            }

            @Override
            public void onProgress(long... values) {
                progress.onProgress(values);
            }

            @Override
            public void onStart() {
                progress.onStart();
            }
        });
        // If the temporary file cannot be prepared, the task is never executed and the caller gets
        // IO_ERROR instead.
        if (SdkFileIO.touchIfNeed(tempFilepath)) {
            SdkFileIO.chmod(tempFilepath);
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{projection.url(), tempFilepath});
            // 标记为下载中
            projection.setStatus(2);
            // 下载的时候重置自动显示安装的开关值
            SdkPreference.set("key_show_install_dialog", false);
        } else {
            progress.onResult(DownloadProgress.IO_ERROR,
                    Res.getString(Res.string("thee_download_error_io")), null);
        }
    }

    public static void cancelDownload() {
        if (null != downloadTask) {
            // cancel(true) may interrupt the worker. Clearing the reference lets the next
            // startDownload create a new task.
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    public static void deleteRecursively(File fileOrDirectory) {
        // Does nothing for a missing path or a plain file. For a directory it deletes files at
        // every depth below it and leaves the directories in place.
        if (!fileOrDirectory.exists()) {
            return;
        }
        if (!fileOrDirectory.isDirectory()) {
            return;
        }
        File[] listFiles = fileOrDirectory.listFiles();
        if (null == listFiles) {
            return;
        }
        for (File child : listFiles) {
            if (child.isDirectory()) {
                deleteRecursively(child);
            } else {
                child.delete();
            }
        }
    }
}
