/*
 * Fetches the current game agreement from the server and, on success, shows it in a
 * ProtocolUpgradeDialog that takes over the caller's listener. On failure the listener is told
 * directly. The nested entity is both the success check and the parse target: isSuccess validates
 * the response JSON, and parse fills four strings from its "info" object.
 */
package com.mivaria.operate.account.protocol;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class ProtocolUpgradeModel {
    public static final String agreementUrl = ApiProvider.BASE_URL + "gameAgreement-index";

    public static void requestUpgrade(final AlListener<Void> finishListener) {
        ChainedMap params = OperateProvider.getInstance().commonParams();

        // The provider's common params form the POST body, and the anonymous listener receives the
        // parsed ProtocolUpgradeEntity.
        Request.post()
                .api(agreementUrl)
                .body(params)
                .execute(ProtocolUpgradeEntity.class, new AlListener<ProtocolUpgradeEntity>() {
                    @Override
                    public void onFinished(AlResult<ProtocolUpgradeEntity> result) {
                        if (result.success()) {
                            // On success finishListener is not called here; it is handed to the
                            // dialog, so when it fires depends on the dialog.
                            new ProtocolUpgradeDialog(result.data(), finishListener).show();
                        } else {
                            // A failure keeps the original code, flag and message but drops the
                            // data, so it fits AlResult<Void>.
                            finishListener.onFinished(new AlResult<Void>(result.code(), result.success(), result.message()));
                        }
                    }
                });
    }

    public static class ProtocolUpgradeEntity implements ResponseModel {
        public String title; // 协议标题
        public String content; // 协议内容
        public String id; // 协议ID
        public String version; // 协议版本号

        public String getContent() {
            return content;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getVersion() {
            return version;
        }

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            // The response counts as a success only when "code" equals 0 and "result" is not
            // empty, as checked by JSONLint.
            return new JSONLint()
                    .same(0, "code")
                    .notEmpty("result")
                    .on(json);
        }

        @Override
        public void parse(JSONObject json) {
            JSONObject info = json.optJSONObject("info");
            // A missing "info" object leaves all four fields null, while optString on a present
            // object gives "" for absent keys.
            if (info == null) {
                return;
            }
            title = info.optString("title");
            content = info.optString("content");
            id = info.optString("id");
            version = info.optString("version");
        }
    }
}
