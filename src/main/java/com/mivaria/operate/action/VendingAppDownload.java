/*
 * Keeps the parsed download settings in one static model shared by the whole process, and picks
 * which screen to show when a download is asked for. updateModel registers a package-added
 * receiver once per instance and replaces the model. download builds a projection for the model's
 * URL and passes it to handleStatus, which opens either the progress controller or the
 * confirmation dialog. fetchRedirectUrl runs a HEAD request on a pool thread to resolve one
 * redirect and writes the result back into the model, so it needs updateModel to have run first.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mivaria.operate.action.broadcast.InstallReceiver;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.compat.ReceiverCompat;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.Method;
import com.mivaria.operate.support.network.Request;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class VendingAppDownload {

    /**
     * Static, so every instance, the dialog and the controller all read the same object, and each
     * updateModel call replaces it.
     */
    public static VendingAppDownloadModel model;

    public InstallReceiver installReceiver;


    public static VendingAppDownloadModel getModel() {
        return model;
    }

    /**
     * Returns the same static model as getModel, which is null until updateModel has stored one.
     */
    public static VendingAppDownloadModel getCurrentModel() {
        return model;
    }


    public void fetchRedirectUrl() {
        if (!TextUtils.isEmpty(model.apkDownloadUrl)) {
            new UrlLocationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model.apkDownloadUrl);
        }
    }


    /**
     * A null argument leaves both the model and the receiver untouched. The receiver is created
     * and registered only on the first call for this instance, and its filter matches
     * package-added broadcasts that use the package scheme.
     */
    public void updateModel(JSONObject data) {
        if (data == null) return;

        if (installReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addDataScheme("package");

            installReceiver = new InstallReceiver();
            ReceiverCompat.registerReceiver(installReceiver, intentFilter);
        }

        // A fresh model is built each time, so no field from an earlier payload carries over.
        model = new VendingAppDownloadModel();
        model.parse(data);
    }


    public void download(Activity activity) {

        download(activity, false);
    }


    /**
     * The upgrade flag only chooses which text section the dialog uses. Nothing happens when no
     * model has been parsed yet.
     */
    public void download(Activity activity, boolean upgrade) {

        if (model == null) {
            return;
        }

        final UrlProjection urlProjection = WebkitDownloader.getProjection(model.apkDownloadUrl);
        urlProjection.pkgName("com.brinonix.vending");

        handleStatus(activity, urlProjection, upgrade);
    }

/**
 * RUNNING opens the controller. SUCCESSFUL opens the controller only if the file is still on disk;
 * a deleted file falls back to the dialog so the user can start again. Any other status also shows
 * the dialog.
 */
public final void handleStatus(Activity activity, UrlProjection projection, boolean upgrade) {
    int status = projection.status(upgrade);
    switch (status) {
        case UrlProjection.STATUS_RUNNING://下载中
            VendingDownloadController.show(activity, projection, null);
            break;
        case UrlProjection.STATUS_SUCCESSFUL://下载完成
            File file = new File(projection.filepath());
            if (file.exists()) {
                VendingDownloadController.show(activity, projection, null);
            }else{
                new VendingAppDownloadDialog(activity, projection, upgrade).show();
            }
            break;
        default:
            new VendingAppDownloadDialog(activity, projection, upgrade).show();
            break;
    }
}

    public class UrlLocationTask extends AsyncTask<String, Void, String> {

        private UrlLocationTask() {
        }

        @Override
        public String doInBackground(String... params) {
            String location = "";
            try {
                HttpURLConnection response = Method.HEAD.openConnection(Request.head().api(params[0]));
                // Redirects are turned off so the first hop's Location header can be read. When
                // that header is missing, the original URL is kept.
                response.setInstanceFollowRedirects(false);

                String r = response.getHeaderField("Location");
                if (TextUtils.isEmpty(r)) {
                    r = params[0];
                }

                // Also writes the resolved value back into the argument array.
                location = params[0] = r;
            } catch (Throwable e) {
                // Any failure leaves location empty, so onPostExecute returns early and the model
                // keeps its old URL.
                AlLog.e(e, " exception: %s", e.getMessage());
            }
            return location;
        }

        @Override
        public void onPostExecute(String location) {

            if (TextUtils.isEmpty(location)) {
                return;
            }
            if (!location.startsWith("http://") && !location.startsWith("https://")) {
                location = "https://" + location;
            }
            getModel().apkDownloadUrl = location;
        }

    }

}
