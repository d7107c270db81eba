/*
 * Starts DownloadManager downloads and maps their ids back to URLs. enqueue saves each download's
 * id in SdkPreference under a key built from the projection's file name; queryStatus and drop read
 * that id, and the completion receiver, registered on the first enqueue, finds the projection
 * whose stored id matches and reports its file path or a failure to the downloaded listener.
 * Projections live in a static map guarded by the class lock, so every caller for a URL shares one
 * instance and its status flags.
 */
package com.mivaria.operate.support.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads files through the system DownloadManager: those a page in an AlWebView starts
 * (it is the WebView's DownloadListener) and those UrlProjection.download asks for. Keeps one
 * UrlProjection per URL and tells the downloaded listener the file path of each finished one.
 */
public class WebkitDownloader implements android.webkit.DownloadListener {

    public static final String KEY_PREFIX = "webkit_download_id_";

    static final Map<String, UrlProjection> projections = new HashMap<>();
    static AlListener<String> downloadedListener;
    static BroadcastReceiver completeReceiver;

    /**
     * Creates the projection on first use; later calls for the same URL return the same object.
     */
    public static synchronized UrlProjection getProjection(String url) {
        UrlProjection projection = projections.get(url);
        if (projection == null) {
            projection = new UrlProjection(url);
            projections.put(url, projection);
        }
        return projection;
    }

    /**
     * The listener gets success with the file path, or a failure, for each finished download.
     */
    public static void setDownloadedListener(AlListener<String> listener) {
        downloadedListener = listener;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        getProjection(url).download();
        ActivityExt.toast(Res.string("thee_download_toast_running"));
    }

    /**
     * The file name starts with a hash of the URL, so each URL keeps its own stored id.
     */
    static String key(UrlProjection projection) {
        return KEY_PREFIX + projection.fileName();
    }

    static DownloadManager manager() {
        return (DownloadManager) AlContext.appContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    static void enqueue(UrlProjection projection) {
        // Removes an earlier unfinished download of the same file before its stored id is
        // overwritten.
        drop(projection);
        File file = new File(projection.filepath());
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(projection.url()))
                    .setDestinationUri(Uri.fromFile(file))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Registered before enqueueing so the completion broadcast of this download has a
            // receiver.
            registerReceiver();
            long id = manager().enqueue(request);
            SdkPreference.set(key(projection), id);
            AlLog.v("[Download] enqueue %s -> %s (%s)", projection.url(), file, id);
        } catch (Throwable e) {
            AlLog.e(e, "[Download] enqueue %s failed", projection.url());
            // Failure code 3 with the exception message and no path.
            notifyListener(new AlResult<String>(3, false, e.getMessage(), null));
        }
    }

    /**
     * Removes the projection's unfinished DownloadManager download, if any.
     */
    static void drop(UrlProjection projection) {
        // -1 means no download was enqueued for this file, or it was dropped already.
        long id = SdkPreference.get(key(projection), -1L);
        if (id < 0) {
            return;
        }
        // A finished download is left in the manager with its file; only an unfinished one is
        // removed, and the stored id is cleared either way.
        if (queryStatus(id) != DownloadManager.STATUS_SUCCESSFUL) {
            manager().remove(id);
        }
        SdkPreference.rm(key(projection));
    }

    /**
     * The DownloadManager status of the projection's download, or -1 when there is none.
     */
    static int queryStatus(UrlProjection projection) {
        long id = SdkPreference.get(key(projection), -1L);
        return id < 0 ? -1 : queryStatus(id);
    }

    static int queryStatus(long id) {
        Cursor cursor = null;
        try {
            cursor = manager().query(new DownloadManager.Query().setFilterById(id));
            if (cursor != null && cursor.moveToFirst()) {
                // COLUMN_STATUS holds the DownloadManager status constants, the same values
                // UrlProjection uses.
                return cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } catch (Throwable e) {
            AlLog.e(e, "[Download] query %s failed", id);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached when there is no row for the id or the query failed.
        return -1;
    }

    static synchronized void registerReceiver() {
        if (completeReceiver != null) {
            return;
        }
        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onComplete(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The broadcast comes from the download provider, another app.
        if (Build.VERSION.SDK_INT >= 33) {
            AlContext.appContext().registerReceiver(completeReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            AlContext.appContext().registerReceiver(completeReceiver, filter);
        }
    }

    static void onComplete(long id) {
        UrlProjection done = null;
        synchronized (WebkitDownloader.class) {
            for (UrlProjection projection : projections.values()) {
                if (SdkPreference.get(key(projection), -1L) == id) {
                    done = projection;
                    break;
                }
            }
        }
        // The map lives only in memory, so an id enqueued before the process restarted, or one of
        // another download, matches no projection and is ignored.
        if (done == null) {
            return;
        }
        // The broadcast does not say whether the download worked, so its status is read again.
        if (queryStatus(id) == DownloadManager.STATUS_SUCCESSFUL) {
            notifyListener(new AlResult<>(0, true, "success", done.filepath()));
        } else {
            notifyListener(new AlResult<String>(1, false, "download failed", null));
        }
    }

    static void notifyListener(AlResult<String> result) {
        // Read once so a listener replaced meanwhile is not checked and called as two different
        // objects.
        AlListener<String> listener = downloadedListener;
        if (listener != null) {
            listener.onFinished(result);
        }
    }
}
