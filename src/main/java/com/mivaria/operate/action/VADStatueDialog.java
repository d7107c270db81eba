/*
 * Runs a single dialog that downloads an app package and then drives its installation.
 * setupMessage picks the first state from the projection's status. PendingDownload starts the
 * download through ApiVendingDownload, and downloadProgress feeds the progress bar until a result
 * code of 0 or -1 switches the dialog to PendingInstall. PendingInstall sets the shared static
 * installPending flag, registers a package-added receiver, and wires the positive button and an
 * optional countdown to VendingDownloadController.installApk. The dialog closes itself when the
 * receiver or a focus change sees the app installed, and dismiss stops the countdown and
 * unregisters the receiver.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.compat.ReceiverCompat;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

import java.util.Locale;

class VADStatueDialog extends AbsDialog {
    /**
     * True from the moment a PendingInstall is constructed until PendingDownload.apply clears it;
     * show, the focus handler, the negative button and the package receiver all branch on it.
     */
    private static boolean installPending;
    UrlProjection projection;
    private ProgressBar progressBar;
    /**
     * Assigned only in getInstance, so every later call returns this first dialog with its
     * original activity and projection.
     */
    private static VADStatueDialog instance;
    private BroadcastReceiver packageReceiver;
    /**
     * Built lazily in PendingInstall.apply and only when a model exists, so it stays null
     * otherwise and every use checks for null.
     */
    private Counter counter;
    /**
     * Set to true only on a focus gain while installPending is set; this class never resets it.
     */
    static boolean hasFocused;
    private final RetryPolicy retryPolicy = new RetryPolicy();

    /**
     * Attached to both the positive and the pause buttons, so it branches on the view id: positive
     * restarts the download when a network is available (otherwise it toasts), and pause cancels
     * the download through showRetry.
     */
    private final OnPreventMultipleClickListener retryListener = new OnPreventMultipleClickListener() {
        @Override
        public void OnPreventMultipleClick(View v) {
            if(v.getId() == Res.id("thee_id_tv_positive")){
                if(!Device.noAvailableNetwork()) {
                    setTitle(getModel() != null ? getModel().downloadTip.title : Res.getString(Res.string("thee_ope_vending_app_downloading")));
                    showDownloadProgress();
                }else {
                    ActivityExt.toast(Res.string("thee_ope_vending_app_download_network_error_normal"));
                }
                EventId.EventAttribute.downloadElementName = Res.getString(Res.string("thee_ope_event_id_vending_app_downloading_pop_retry"));
            } else if (v.getId() == Res.id("thee_id_tv_pause")) {
                showRetry();
            }
            EventReport.reportDownloadPopupClick();
        }
    };

    private final DownloadProgress<Void> downloadProgress = new DownloadProgress<Void>() {
        private ProgressController progressController;

        @Override
        public void onStart() {

        }

        @Override
        public void onProgress(long... args) {
            // Created on the first progress callback from args[0] (downloaded) and args[1]
            // (total), so the first downloaded count also becomes the speed baseline, and later
            // callbacks reuse it.
            if (progressController == null) {
                progressController = new ProgressController(args[0], args[1]);
            }
            progressController.setDownloaded(args[0]);
        }

        @Override
        public void onResult(int code, String message, Void uri) {
            findViewById(Res.id("thee_id_tv_negative_only")).setVisibility(View.GONE);
            setViewVisible(Res.id("thee_id_ll_container"), true);

            // Both 0 and -1 count as success and move to the install state with the success toast;
            // any other code brings back the retry button, with a title chosen by network
            // availability.
            if (code == 0 || code == -1) {
                EventReport.reportDownloadSuccess();
                applyState(new PendingInstall(true));
            } else {
                setActionButtons(false);
                bindActionButtons(Res.string("thee_action_retry"), retryListener);

                if(!Device.noAvailableNetwork()) {
                    ActivityExt.toast(message);
                    setTitle(Res.string("thee_ope_vending_app_download_download_error_tip"));
                }else {
                    ActivityExt.toast(Res.string("thee_ope_vending_app_download_network_error_normal"));
                    setTitle(Res.string("thee_ope_vending_app_download_network_error_network"));
                }
            }
        }
    };

    /**
     * Bound to the buttons only when installProgress reports the value 5, and it starts the
     * install again from the clicked button.
     */
    private final OnPreventMultipleClickListener installListener = new OnPreventMultipleClickListener() {
        @Override
        public void OnPreventMultipleClick(View v) {
            VendingDownloadController.installApk(projection, installProgress);
            EventId.EventAttribute.downloadElementName = ((TextView) (v)).getText().toString();
            EventReport.reportDownloadPopupClick();
        }
    };

    private final DownloadProgress<Void> installProgress = new DownloadProgress<Void>() {
        @Override
        public void onStart() {

        }

        @Override
        public void onProgress(long... args) {
            // Only a first value of 5 changes the UI: it swaps the pause button back for the
            // positive button, labelled install-now and bound to installListener.
            if (args[0] == 5L) {
                setActionButtons(false);
                bindActionButtons(Res.string("thee_ope_upd_install_now"), installListener);
            }
        }

        @Override
        public void onResult(int code, String message, Void uri) {
            // A zero code is silent here; any other code shows its message as a toast.
            if (code != 0) {
                ActivityExt.toast(message);
            }
        }
    };

    /**
     * Private, so instances come only from getInstance; the owner activity is set so the dialog
     * stays tied to the activity that created it.
     */
    private VADStatueDialog(Activity activity, UrlProjection projection) {
        super(activity, new AbsDialog.Builder()
                .width(Res.dimen("thee_dialog_width_normal"))
                .layout(Res.layout("thee_ope_vending_download_dialog_native")));
        setOwnerActivity(activity);
        this.projection = projection;
    }

    //优先采用模版返回的文案，为空时使用缺省文案兜底
    private VendingAppDownloadModel getModel() {
        return VendingAppDownload.getCurrentModel();
    }

    /**
     * Lazy singleton: the arguments are used only on the first call and are ignored after that.
     */
    public static VADStatueDialog getInstance(Activity activity,UrlProjection projection){
        if (instance == null){
            instance = new VADStatueDialog(activity, projection);
        }
        return instance;
    }

    @Override
    public void dismiss() {
        // Resetting the counter first removes its pending one-second callbacks, so a countdown
        // cannot fire installApk after the dialog is gone.
        if (counter != null) {
            counter.reset();
        }
        if (packageReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered, so the error is only
            // logged, and the field is nulled so the next PendingInstall registers a new receiver.
            try {
                getContext().unregisterReceiver(packageReceiver);
            }catch (Throwable t){
                AlLog.d("exception: %s", t.getMessage());
            }
            packageReceiver = null;
        }
        super.dismiss();
    }

    public void startCounter() {
        if (counter != null) {
            counter.start();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // While an install is pending, each focus change checks whether the installed version name
        // equals the model's, and if so dismisses after 500 ms.
        if (installPending) {
            if (AlChecker.isVendingAppInstalled() && App.vendingAppVersionName().equals(getModel().versionName)) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 500);
            }
            if (hasFocus) {
                hasFocused = true;
            }
        }
    }

    @Override
    public void show() {
        // With an install pending, an unfinished projection falls back to PendingDownload, which
        // restarts the download; a finished one keeps the install UI as it is.
        if (installPending) {
            // status 8: the download has already completed
            if(projection.status() != UrlProjection.STATUS_SUCCESSFUL){
                applyState(new PendingDownload());
            }
        } else {
            TextView textTip = findViewById(Res.id("thee_id_tv_negative_only"));
            // A visible negative-only view means showDownloadProgress already ran and a download
            // is shown, so show() only starts a download when that view is hidden.
            if (textTip != null && textTip.getVisibility() != View.VISIBLE) {
                String title = getModel() != null ? getModel().downloadTip.title : Res.getString(Res.string("thee_ope_vending_app_downloading"));
                setTitle(title);
                showDownloadProgress();
            }
        }
        super.show();
    }

    @Override
    public void setupContent() {
        // Touches outside the dialog are ignored, so only the buttons and the back key close it.
        setCanceledOnTouchOutside(false);
        inflateStub(Res.id("thee_id_stub_positive_container"));
        inflateStub(Res.id("thee_id_stub_negative_container"));
        inflateStub(Res.id("thee_id_stub_vertical_divider"));

        TextView textView = findViewById(Res.id("thee_id_tv_negative"));
        textView.setText(VendingAppDownload.getCurrentModel().download.firstButtonName);
        textView.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // The dialog dismisses first; during the download phase showRetry then cancels the
                // download and leaves retry buttons in place for when the dialog is shown again.
                dismiss();
                if (!installPending) {
                    showRetry();
                    EventId.EventAttribute.downloadElementName = Res.getString(Res.string("thee_ope_event_id_vending_app_downloading_pop_download_later"));
                    EventReport.reportDownloadPopupClick();
                } else {
                    EventId.EventAttribute.downloadElementName = Res.getString(Res.string("thee_ope_event_id_vending_app_downloading_pop_install_later"));
                    EventReport.reportDownloadPopupClick();
                }

            }
        });
    }


    @Override
    public void setupMessage() {
        progressBar = findViewById(Res.id("thee_ope_vdl_progress"));
        NetworkImageView iconImageView = findViewById(Res.id("thee_ope_vending_download_native_dialog_NetIv"));
        NetworkImageLoader.newInstance(NetworkImageLoader.DoubleCache)
                .url(getModel().logo)
                .extraHeaders("referer", "https://sdk.vendor.example")
                .defaultImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .errorImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .into(iconImageView);

        // A projection that has already finished goes straight to the install state without the
        // success toast, which also starts the countdown; anything else enters PendingDownload,
        // which starts downloading at once.
        if (projection.status() == UrlProjection.STATUS_SUCCESSFUL){
            applyState(new PendingInstall(false));
        }else {
            applyState(new PendingDownload());
        }
    }

    /**
     * Counts down on the positive button once per second and calls the listener at zero. For
     * example, count 3 shows the count 3, then 2 after one second and 1 after two seconds, and
     * after three seconds remaining reaches 0 and the listener installs.
     */
    private class Counter {
        private final TextView textView;
        private int remaining;
        private final String format;
        private final AlListener<Void> listener;
        private boolean running;

        private Counter(TextView textView, int count, String format, AlListener<Void> listener) {
            this.textView = textView;
            this.remaining = count;
            this.format = format;
            this.listener = listener;
        }

        /**
         * Restores the plain install label and clears the button's handler queue, which stops the
         * countdown; remaining is not restored, so a countdown that already reached zero will not
         * run again.
         */
        private void reset() {
            running = false;
            textView.setText(getModel() != null ? getModel().installTip.rightButton : Res.getString(Res.string("thee_ope_upd_install_now")));
            Handler handler = textView.getHandler();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }

        private void start() {
            // A count of zero or less never sets running and never triggers an automatic install.
            if (remaining > 0) {
                running = true;
                textView.setText(String.format(format, remaining));
                textView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        remaining--;
                        if (remaining > 0) {
                            textView.setText(String.format(format, remaining));
                            textView.postDelayed(this, 1000);
                        } else if (remaining == 0) {
                            running = false;
                            // running is cleared before the listener runs, so an install-now click
                            // after this point takes the reset path.
                            listener.onFinished(AlResult.OK);
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * canRetry holds while retryCount is at most MAX_RETRIES, so it returns true for counts 0
     * through 5 and false after six recordRetry calls.
     */
    private static class RetryPolicy {
        private static final int MAX_RETRIES = 5;
        private int retryCount;

        public boolean canRetry() {
            return retryCount <= MAX_RETRIES;
        }

        public void recordRetry() {
            retryCount++;
        }
    }

    /**
     * Has no effect once an install is pending, so the install-phase buttons are never replaced by
     * retry.
     */
    private void showRetry() {
        if(!installPending) {
            ApiVendingDownload.cancelDownload();
            setTextResById(Res.id("thee_id_tv_positive"), Res.string("thee_action_retry"));
            findViewById(Res.id("thee_id_ll_container")).setVisibility(View.VISIBLE);
            findViewById(Res.id("thee_id_tv_negative_only")).setVisibility(View.GONE);
            setActionButtons(false);
        }
    }

    /**
     * Starts the download and swaps the layout: progress shown, pause in place of the positive
     * button, the two-button container hidden, and the single hide button shown. Callers invoke it
     * whenever a download should begin or resume.
     */
    private void showDownloadProgress() {
        ApiVendingDownload.startDownload(projection, downloadProgress);
        setViewVisible(Res.id("thee_ope_vdl_ll_container_progress"), true);
        setActionButtons(true);
        findViewById(Res.id("thee_id_ll_container")).setVisibility(View.GONE);
        String negativeTip = getModel() != null ? getModel().downloadTip.button : Res.getString(Res.string("thee_ope_vending_app_download_hide"));
        setTextById(Res.id("thee_id_tv_negative_only"), negativeTip);
        setViewVisible(Res.id("thee_id_tv_negative_only"), true);
    }

    /**
     * Converts byte counts into the size label and the progress bar. For example, 26214400 of
     * 52428800 bytes shows "25.0M / 50.0M" and sets the bar to 50.
     */
    private class ProgressController {
        private final TextView sizeText;
        private static final int REFRESH_INTERVAL = 600;
        private final float totalBytes;
        private long downloadedBytes;
        private long startBytes;

        private ProgressController(long downloadedBytes, float totalBytes) {
            this.totalBytes = totalBytes;
            sizeText = findViewById(Res.id("thee_ope_vdl_tv_completed_size"));
            this.startBytes = downloadedBytes;
            this.downloadedBytes = downloadedBytes;
        }

        private void setDownloaded(long bytes) {
            downloadedBytes = bytes;
            // When the count equals the total, the view is not refreshed, so the 100 percent state
            // is set by PendingInstall.apply instead.
            if (downloadedBytes != totalBytes) {
                refreshView();
            }
        }

        private void refreshView() {
            String sizeInfo = formatString("%.1fM / %.1fM", downloadedBytes / 1048576f, totalBytes / 1048576f);
            sizeText.setText(sizeInfo);
            progressBar.setProgress((int) (downloadedBytes / totalBytes * 100));
        }

        private String formatSpeed() {
            // Bytes downloaded since the first callback are divided by 614.4, so 61440 bytes reads
            // 100.0 KB/S; 1024 KB/S or more switches to the M/S form.
            float speedKBps = (downloadedBytes - startBytes) / 614.4f;
            if (speedKBps < 1024) {
                return formatString("%.1f KB/S", speedKBps);
            } else {
                return formatString("%.1f M/S", speedKBps / 1024);
            }

        }
    }

    /**
     * Resets the dialog to the download phase and ends by calling showDownloadProgress, so
     * applying this state always starts a download.
     */
    private class PendingDownload implements State {
        @Override
        public void apply() {
            installPending = false;
            setTitle(getModel() != null ? getModel().downloadTip.title : Res.getString(Res.string("thee_ope_vending_app_downloading")));
            progressBar.setProgress(0);
            setViewVisible(Res.id("thee_ope_vdl_ll_container_progress"), false);
            setTextById(Res.id("thee_id_tv_negative"), VendingAppDownload.getCurrentModel().download.firstButtonName);
            setActionButtons(false);
            bindActionButtons(Res.string("thee_action_retry"), retryListener);
            TextView negativeOnly = findViewById(Res.id("thee_id_tv_negative_only"));
            negativeOnly.setEnabled(true);
            // Dismissing from here only reports the background event and closes the dialog;
            // dismiss does not cancel the download.
            negativeOnly.setOnClickListener(new OnPreventMultipleClickListener() {
                @Override
                public void OnPreventMultipleClick(View v) {
                    EventId.EventAttribute.downloadElementName = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_background"));
                    EventReport.reportDownloadPopupClick();
                    dismiss();
                }
            });
            showDownloadProgress();
        }
    }

    private class PendingInstall implements State {
        private final boolean showSuccessToast;

        /**
         * The constructor itself sets installPending, before apply runs, and registers the package
         * receiver only when none is held, so repeated states do not stack receivers.
         */
        private PendingInstall(boolean showSuccessToast) {
            this.showSuccessToast = showSuccessToast;
            installPending = true;
            if (packageReceiver == null) {
                packageReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                            String packageName = intent.getDataString();
                            // The data string has the form "package:name", so the prefix is
                            // stripped before the name is compared with the fixed package name.
                            if (!TextUtils.isEmpty(packageName) && "com.brinonix.vending".equals(packageName.replace("package:", ""))) {
                                if (installPending) {
                                    dismiss();
                                }

                            }

                        }
                    }
                };
                IntentFilter intent = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
                intent.addDataScheme("package");
                ReceiverCompat.registerReceiver(packageReceiver, intent);
            }
        }

        @Override
        public void apply() {
            setTitle(getModel() != null ? getModel().installTip.title : Res.getString(Res.string("thee_ope_vending_app_download_complete")));
            //下载完成后UI展示
            TextView textSize = findViewById(Res.id("thee_ope_vdl_tv_completed_size"));
            // Fills the size label only when it is still empty, which happens when the dialog
            // opened on an already finished download and no progress callback ever ran.
            if (textSize != null && TextUtils.isEmpty(textSize.getText()) && projection.totalSize !=0 ) {
                textSize.setText(formatString("%.1fM / %.1fM", projection.totalSize, projection.totalSize));
            }
            progressBar.setProgress(100);
            setTextById(Res.id("thee_id_tv_negative"), getModel() != null ? getModel().installTip.leftButton : Res.getString(Res.string("thee_ope_vending_app_install_later")));
            setActionButtons(false);
            // Every click starts installApk; if the countdown is still running, only the countdown
            // click event is reported and the counter is left running, otherwise the counter is
            // reset before the plain install-now event is reported.
            setPositiveAction(getModel() != null ? getModel().installTip.rightButton : Res.getString(Res.string("thee_ope_upd_install_now")), new OnPreventMultipleClickListener() {
                @Override
                public void OnPreventMultipleClick(View v) {
                    VendingDownloadController.installApk(projection, installProgress);
                    if (counter != null) {
                        if (counter.running) {
                            EventId.EventAttribute.downloadElementName = Res.getString(Res.string("thee_ope_event_id_vending_app_downloading_pop_install_now_count"));
                            EventReport.reportDownloadPopupClick();
                            return;
                        }
                        counter.reset();
                    }
                    EventId.EventAttribute.downloadElementName = Res.getString(Res.string("thee_ope_event_id_vending_app_downloading_pop_install_now"));
                    EventReport.reportDownloadPopupClick();
                }
            });
            // Created once per dialog; the format joins the model's button text with a resource
            // string and must hold one integer placeholder for the remaining seconds.
            if(getModel() != null && counter == null) {
                String countFormat = getModel().installTip.rightButton + Res.getString(Res.string("thee_ope_vending_app_download_count"));
                counter = new Counter(findViewById(Res.id("thee_id_tv_positive")), getModel().installTip.installCount, countFormat, new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        VendingDownloadController.installApk(projection, installProgress);
                    }
                });
            }

            // After a fresh download, if this dialog or the floating button's dialog is showing,
            // it toasts success and starts the install one second later; an already finished
            // download instead starts the countdown when the dialog is showing.
            if (showSuccessToast) {
                if(isShowing() || FabController.getInstance().isDialogShowing()){
                    ActivityExt.toast(Res.string("thee_download_toast_success"));
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            VendingDownloadController.installApk(projection, installProgress);
                        }
                    }, 1000);
                }
            } else {
                if (isShowing()) {
                    counter.start();
                }
            }
        }
    }

    /**
     * Gives the pause button the same listener as the positive button, which is why shared
     * listeners such as retryListener branch on the view id.
     */
    private void bindActionButtons(int positiveTextId, View.OnClickListener listener) {
        TextView textView = findViewById(Res.id("thee_id_tv_positive"));
        textView.setEnabled(true);
        textView.setText(positiveTextId);
        textView.setOnClickListener(listener);

        TextView pause = findViewById(Res.id("thee_id_tv_pause"));
        pause.setEnabled(true);
        pause.setOnClickListener(listener);
    }

    /**
     * Does the same as bindActionButtons but takes literal text, which is needed for the
     * model-supplied install label.
     */
    private void setPositiveAction(String text, View.OnClickListener listener) {
        TextView textView = findViewById(Res.id("thee_id_tv_positive"));
        textView.setEnabled(true);
        textView.setText(text);
        textView.setOnClickListener(listener);

        TextView pause = findViewById(Res.id("thee_id_tv_pause"));
        pause.setEnabled(true);
        pause.setOnClickListener(listener);
    }

    /**
     * The positive and pause buttons are mutually exclusive: true shows pause (work in progress),
     * and false shows the positive button.
     */
    private void setActionButtons(boolean doing) {
        setViewVisible(Res.id("thee_id_tv_positive"), !doing);
        setViewVisible(Res.id("thee_id_tv_pause"), doing);
    }

    private void applyState(State state) {
        state.apply();
    }

    /**
     * Uses the device's default locale, so in some locales the size label reads "25,0M" instead of
     * "25.0M".
     */
    private String formatString(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }

    private interface State {
        void apply();
    }
}
