/*
 * Decides whether to show the login agreement and, if so, fetches its text from the label endpoint
 * and shows LoginProtocolDialog. The listener gets OK at once when the provider says no protocol
 * is needed, and code 3 with the server message when the fetch fails. Otherwise it gets the
 * dialog's result, after the declined flag has been updated from it.
 */
package com.mivaria.operate.account.protocol;

import android.app.Activity;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.AbstractMap;

import org.json.JSONObject;

public class LoginProtocolModel {

    public static final String labelUrl = ApiProvider.BASE_URL + "label-single";

    public static void checkAndShow(final Activity activity, final AlListener<Void> listener) {
        if (!OperateProvider.getInstance().needShowProtocol()) {
            listener.onFinished(AlResult.OK);
            return;
        }
        // The key is added to the map returned by getCommonParams and selects which label the
        // endpoint returns.
        AbstractMap params = OperateProvider.getInstance().getCommonParams();
        params.put("key", "sdk_popup_protocol");
        Request.post().api(labelUrl).body(params).execute(AgreementUpdateEntity.class, result -> {
            if (result.success()) {
                new LoginProtocolDialog(activity, result.data(), dialogResult -> {
                    // Declined is recorded before the listener runs, so a listener that reads the
                    // flag sees this dialog's outcome.
                    OperateProvider.getInstance().setProtocolDeclined(!dialogResult.success());
                    listener.onFinished(dialogResult);
                }).show();
            } else {
                listener.onFinished(new AlResult<>(
                        3, false, result.message()
                ));
            }
        });
    }

    public static class AgreementUpdateEntity implements ResponseModel {

        public String title;
        public String content;
        public String readText;
        public String okButtonText;
        public String cancelButtonText;
        public String okFunc;
        public String cancelFunc;

        @Override
        public boolean isSuccess(int code, JSONObject result) {
            // Success is decided by JSONLint checks on the code and result fields of the response.
            return new JSONLint().same(0, "code").notEmpty("result").on(result);
        }

        @Override
        public void parse(JSONObject json) {
            title = json.optString("title");
            content = json.optString("content");
            readText = json.optString("read");
            JSONObject okButton = json.optJSONObject("btn_ok");
            // A missing btn_ok object leaves both text and func null. A present object with
            // missing fields gives empty strings, because optString defaults to "".
            okButtonText = okButton == null ? null : okButton.optString("name");
            okFunc = okButton == null ? null : okButton.optString("func");
            JSONObject cancelButton = json.optJSONObject("btn_cancel");
            cancelButtonText = cancelButton == null ? null : cancelButton.optString("name");
            cancelFunc = cancelButton == null ? null : cancelButton.optString("func");
        }
    }

}
