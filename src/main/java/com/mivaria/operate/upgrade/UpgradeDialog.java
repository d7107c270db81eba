package com.mivaria.operate.upgrade;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.report.EventId.EventAttribute;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

import java.util.Locale;

/**
 * The in-app upgrade of the game package: the same dialog as the vending-app one, but its button
 * checks the installed package against the server (ApiUpgrade.check), downloads the full package
 * or the patch unless a valid one is already there, merges a patch and hands the package to the
 * installer. The state line shows the download percentage; a failure is toasted and the button
 * becomes usable again.
 */
class UpgradeDialog extends UpgradeController.VendingAppDialog {

    public TextView positive;
    public boolean working;

    public UpgradeDialog(Activity activity, UpgradeModel model) {
        super(activity, model);
    }

    @Override
    public void bindPositiveButton() {
        positive = (TextView) findViewById(Res.id("thee_id_tv_positive"));
        positive.setText(Res.string("thee_ope_upd_install_now"));
        positive.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                EventAttribute.gameUpdateElementName = positive.getText().toString();
                EventReport.reportGameUpdateClick();

                upgrade();
            }
        });
    }

    /**
     * One run at a time: clicks while a run is going are ignored.
     */
    public final void upgrade() {
        if (working) {
            return;
        }
        setWorking(true);
        ApiUpgrade.check(new UpgradeProgress<UpgradeInfo>() {
            @Override
            public void onFinished(int code, String message, UpgradeInfo info) {
                if (code != 0 || !(info instanceof UpgradeModel)) {
                    fail(message);
                    return;
                }
                UpgradeModel checked = (UpgradeModel) info;
                if (checked.hasLocalFile()) {
                    install(checked);
                } else {
                    download(checked);
                }
            }
        });
    }

    public final void download(final UpgradeModel checked) {
        ApiUpgrade.download(checked, new UpgradeProgress<Void>() {
            @Override
            public void onProgress(long... state) {
                if (state.length >= 2 && state[1] > 0) {
                    showState(String.format(Locale.getDefault(), "%d%%", state[0] * 100 / state[1]));
                }
            }

            @Override
            public void onFinished(int code, String message, Void data) {
                // -1: the file was already complete.
                if (code == 0 || code == -1) {
                    // ApiUpgrade marks the file ready only after this call, so install would miss it.
                    checked.markLocalApkReady();
                    install(checked);
                } else {
                    fail(message);
                }
            }
        });
    }

    public final void install(UpgradeModel checked) {
        ApiUpgrade.install(checked, new UpgradeProgress<Void>() {
            @Override
            public void onProgress(long... state) {
                if (state.length == 1 && state[0] == STAGE_INSTALLING) {
                    // The installer is up; the button stays to install again if it was left.
                    showState("100%");
                    setWorking(false);
                }
            }

            @Override
            public void onFinished(int code, String message, Void data) {
                if (code != 0) {
                    fail(message);
                }
            }
        });
    }

    public final void fail(String message) {
        setWorking(false);
        ActivityExt.toast(message);
    }

    public final void setWorking(boolean working) {
        this.working = working;
        if (positive != null) {
            positive.setEnabled(!working);
        }
    }

    public final void showState(String text) {
        TextView state = (TextView) findViewById(Res.id("thee_ope_upd_tv_state"));
        if (state != null) {
            state.setVisibility(View.VISIBLE);
            state.setText(text);
        }
    }
}
