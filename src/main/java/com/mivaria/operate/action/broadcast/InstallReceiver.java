package com.mivaria.operate.action.broadcast;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivaria.operate.action.VendingDownloadController;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;

/**
 * Registered by VendingAppDownload for package-added broadcasts. Once the vending app is
 * installed, by whatever way, the install prompt is no longer wanted: it is marked finished and
 * a showing install dialog is closed.
 */
public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every other action is ignored.
        if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) return;
        Uri data = intent.getData();
        // The data is a "package:" URI whose scheme-specific part is the package name.
        String packageName = data == null ? null : data.getSchemeSpecificPart();
        if (!AlChecker.VENDING_PACKAGE.equals(packageName)) return;

        AlLog.v("vending app installed: %s", packageName);
        // Set even when no dialog is showing, so the finished install is known afterwards.
        VendingDownloadController.installFinished = true;
        Dialog dialog = VendingDownloadController.installDialog;
        // The dialog may be null or already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
