/*
 * Manages the download-status dialog and the APK install through static state: one shared
 * VADStatueDialog and a flag set once the installer has launched. show registers the projection,
 * creates the dialog on first use, and either starts the install right away for a finished
 * download or shows the dialog. showInstallDialogIfNeeded prompts once for a finished download,
 * guarded by a stored preference. installApk launches the installer and reports the outcome
 * through the callback.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.content.DialogInterface;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.persist.SdkPreference;

import java.io.File;

@SuppressWarnings("unused, WeakerAccess")
public class VendingDownloadController {

    /**
     * Set to true after an automatic prompt; since nothing shown here resets it, later automatic
     * prompts are blocked.
     */
    public static final String KEY_SHOW_INSTALL_DIALOG = "key_show_install_dialog";

    public static boolean installFinished;
    /**
     * Created on first use and then reused, even when show is later called with another
     * projection.
     */
    public static VADStatueDialog installDialog;


    public static void show(Activity activity, UrlProjection projection, DialogInterface.OnDismissListener dismissListener) {

        projection.addDownloadByCustom();

        if (installDialog == null) {
            installDialog = VADStatueDialog.getInstance(activity, projection);
        }

        if (dismissListener != null) {
            installDialog.setOnDismissListener(dismissListener);
        }

        // A finished download skips the dialog: a toast is shown and the install starts with a
        // fresh callback.
        if (projection.status() == UrlProjection.STATUS_SUCCESSFUL) {
            ActivityExt.toast(Res.string("thee_download_toast_success"));
            installApk(projection, new DownloadProgress<Void>());
        } else {
            installDialog.show();
        }
    }

    public static void showInstallDialogIfNeeded() {

        // Once the installer has launched, no further prompts are shown.
        if (installFinished) return;

        if (installDialog != null) {
            // The prompt needs a finished download, VADStatueDialog.hasFocused false, and the
            // preference not yet set.
            if (installDialog.projection.status() == UrlProjection.STATUS_SUCCESSFUL && !VADStatueDialog.hasFocused && !SdkPreference.get(KEY_SHOW_INSTALL_DIALOG, false)) {
                installDialog.show();
                installDialog.startCounter();
                SdkPreference.set(KEY_SHOW_INSTALL_DIALOG, true);
            }
        } else {
            // With no dialog yet, the projection is looked up from the model's URL, so a model
            // must already be stored; this happens only while the app is not installed.
            if (!AlChecker.isVendingAppInstalled()) {
                UrlProjection projection = WebkitDownloader.getProjection(VendingAppDownload.getCurrentModel().apkDownloadUrl);
                if (projection.status() == UrlProjection.STATUS_SUCCESSFUL && !SdkPreference.get(KEY_SHOW_INSTALL_DIALOG, false)) {
                    installDialog = VADStatueDialog.getInstance(OperateProvider.getInstance().getActivity(), projection);
                    installDialog.show();
                    installDialog.startCounter();
                    SdkPreference.set(KEY_SHOW_INSTALL_DIALOG, true);
                }
            }
        }
    }

    public static void installApk(UrlProjection projection, DownloadProgress<Void> callback) {

        if (projection.status() == UrlProjection.STATUS_SUCCESSFUL) {
            // Progress 5 is reported first; the result code is 0 on a successful launch and 3 when
            // the launch fails or the download is not finished.
            callback.onProgress(5L);

            File file = new File(projection.filepath());
            if (!App.install(file)) {
                callback.onResult(3, Res.getString(Res.string("thee_ope_upd_error_launch_apk_installer")), null);
            } else {
                callback.onResult(0, Res.getString(Res.string("thee_ope_vending_app_install_complete")), null);
                // Set only when App.install reports success.
                installFinished = true;
            }
        } else {
            callback.onResult(3, Res.getString(Res.string("thee_ope_upd_error_no_file")), null);
        }

    }
}
