/*
 * Asks the server whether an app upgrade exists by posting the device parameters plus the
 * installed version code to the check-upgrade endpoint. checkUpgrade returns its result directly.
 * requestUpgrade delivers its result to a listener. On the listener path, any code other than 0 or
 * -101 opens a confirm dialog: retry reruns requestUpgrade, and cancel reports -101 to the
 * listener.
 */
package com.mivaria.operate.upgrade;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;

class UpgradeProvider {

    /**
     * This is fixed when the class initialises, so later changes to ApiProvider.BASE_URL are not
     * picked up.
     */
    public static final String checkUpgradeUrl = ApiProvider.BASE_URL + "check-upgrade";

    public UpgradeProvider() {}

    /**
     * On failure an empty UpgradeModel replaces the response data, so the returned model is not
     * null; either way it receives the response code and message.
     */
    public static AlResult<UpgradeModel> checkUpgrade(String sourceDir, String updateDir, String md5) {
        HashMap<String, String> params = OperateProvider.getInstance().getDeviceParams();
        params.put("versioncode", String.valueOf(App.versionCode()));
        AlResult<UpgradeModel> result = Request.post().api(checkUpgradeUrl).body(params).execute(UpgradeModel.class);
        UpgradeModel data = result.success() ? result.data().setSourceDir(sourceDir).setUpdateDir(updateDir).setSourceMd5(md5) : new UpgradeModel();
        return new AlResult<>(result, data.setCode(result.code()).setMessage(result.message()));
    }

    public void requestUpgrade(final AlListener<UpgradeModel> listener) {
        HashMap<String, String> params = OperateProvider.getInstance().getDeviceParams();
        params.put("versioncode", String.valueOf(App.versionCode()));
        Request.post().api(checkUpgradeUrl).body(params).execute(UpgradeModel.class, data -> {
            int code = data.code();
            // 0 is a successful check, -101 a cancelled one; anything else offers a retry
            if (code == 0 || code == -101){
                // Even a -101 or unsuccessful result reaches the listener with a fresh model
                // populated through applyResult.
                UpgradeModel upgrade = data.success() ? data.data() : new UpgradeModel();
                upgrade.applyResult(data);
                listener.onFinished(new AlResult<>(data, upgrade));
            } else {
                showError(data, listener);
            }
        });
    }

    public final void showError(final AlResult<UpgradeModel> result, final AlListener<UpgradeModel> listener) {
        new ConfirmDialog(OperateProvider.getInstance().getActivity(),
                new AbsDialog.Builder().title(Res.string("thee_ope_upd_check_error"))
                        .positiveButton(Res.string("thee_action_retry"), (dialog, which) -> {
                            dialog.dismiss();
                            // Each retry that fails again shows a new dialog, so this repeats
                            // until a check succeeds or the user cancels.
                            requestUpgrade(listener);
                        }).negativeButton(result.data() != null && !result.data().isCompel ? Res.getString(Res.string("thee_action_cancel")) : "", (dialog, which) -> {
                    dialog.dismiss();
                    // This result carries null data and code -101, matching the code
                    // requestUpgrade treats as finished rather than an error.
                    listener.onFinished(new AlResult<>(-101, true, null));
                }), result.message()).show();
    }
}
