package com.mivaria.operate.support.download;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;

import java.io.File;

/**
 * One download URL and where its file goes. Status values follow DownloadManager: 1 pending,
 * 2 running, 4 paused (part of the file is there), 8 done, 16 failed; also 0 when the package
 * the file installs is already there, and -1 when nothing was downloaded yet.
 */
public class UrlProjection {

    public static final int STATUS_NONE = -1;
    public static final int STATUS_INSTALLED = 0;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_SUCCESSFUL = 8;

    public final String url;
    public String pkgName;
    public int status = STATUS_NONE;
    /** True once the SDK's own TaskDownload took the download over from DownloadManager. */
    public boolean byCustom;
    /** Size of the finished file in megabytes, 0 until a status read finds it. */
    public float totalSize;

    public UrlProjection(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }

    /**
     * The package the downloaded apk installs; once that package is installed, status is 0.
     */
    public UrlProjection pkgName(String pkgName) {
        this.pkgName = pkgName;
        return this;
    }

    public String pkgName() {
        return pkgName;
    }

    public static File downloadDir() {
        Context context = AlContext.appContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Falls back to internal storage when external storage is not available.
        return dir != null ? dir : new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * The file name: the URL's last path segment (".apk" when it has no extension) after a hash
     * of the whole URL, so different URLs with the same name do not share a file.
     */
    public String fileName() {
        String name = Uri.parse(url).getLastPathSegment();
        // Any character outside letters, digits, dot, underscore and hyphen becomes "_": "my
        // app.apk" becomes "my_app.apk".
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty name becomes "download"; ".apk" becomes "download.apk".
        if (TextUtils.isEmpty(name) || name.startsWith(".")) {
            name = "download" + name;
        }
        if (name.indexOf('.') < 0) {
            name = name + ".apk";
        }
        // toHexString prints a negative hash as eight hex digits with no sign. The same URL always
        // maps to the same name.
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }

    public String filepath() {
        return new File(downloadDir(), fileName()).getAbsolutePath();
    }

    public String tempFilepath() {
        // TaskDownload writes its partial download here; a non-empty file reads as paused.
        return filepath() + ".tmp";
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int status() {
        return status(false);
    }

    /**
     * @param upgrade true when a newer apk is wanted, so an installed package does not count
     */
    public int status(boolean upgrade) {
        // The order matters. An installed package wins, then a running TaskDownload, then
        // DownloadManager, and last the files on disk.
        if (!upgrade && AlChecker.isAppInstalled(pkgName)) {
            return STATUS_INSTALLED;
        }
        if (TaskDownload.isRunning(tempFilepath())) {
            return STATUS_RUNNING;
        }
        if (!byCustom) {
            int system = WebkitDownloader.queryStatus(this);
            // DownloadManager success is not taken on its own: only the file's presence reports
            // status 8. A value of -1 means there is no download.
            if (system > 0 && system != STATUS_SUCCESSFUL) {
                return system;
            }
        }
        File file = new File(filepath());
        if (file.isFile()) {
            // Example: 5242880 bytes give 5.0.
            totalSize = file.length() / (1024f * 1024f);
            return STATUS_SUCCESSFUL;
        }
        if (new File(tempFilepath()).length() > 0) {
            return STATUS_PAUSED;
        }
        // A status set by hand that the files no longer back (e.g. 8 after the apk was removed)
        // does not count.
        return status == STATUS_RUNNING || status == STATUS_SUCCESSFUL ? STATUS_NONE : status;
    }

    /**
     * Starts the download through the system DownloadManager; the result reaches the listener
     * set with WebkitDownloader.setDownloadedListener.
     */
    public void download() {
        // From now on, status reads DownloadManager again.
        byCustom = false;
        WebkitDownloader.enqueue(this);
    }

    /**
     * Hands the download to the SDK's own TaskDownload: a DownloadManager download of this URL
     * that has not finished is dropped.
     */
    public void addDownloadByCustom() {
        // From now on, status stops asking DownloadManager and goes by the files only.
        byCustom = true;
        WebkitDownloader.drop(this);
    }
}
