/*
 * Holds the login popup configuration returned by the server. isSuccess accepts a response only
 * when code is 0 and result is non-empty. parse then fills the entry texts, the help, tips and
 * protocol texts, the per-carrier one-key tips and protocols, the one-key type, the
 * accept-protocol dialog and the entry order. Every text field starts as an empty string and stays
 * empty when its key or enclosing object is absent.
 */
package com.mivaria.operate.account.dialog;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginConfigModel implements ResponseModel {

    /**
     * Content for the accept-protocol dialog; a null JSON object leaves all three texts empty.
     */
    public static class AcceptProtocolDialogEntity {
        public String tips = "";
        public String title = "";
        public String buttonName = "";

        public AcceptProtocolDialogEntity(JSONObject jsonObject) {
            if (jsonObject == null) {
                return;
            }
            title = jsonObject.optString("title", "");
            tips = jsonObject.optString("tips", "");
            // Only the first button's name is used. A missing array or a missing first object
            // leaves buttonName empty.
            JSONArray buttons = jsonObject.optJSONArray("buttons");
            if (buttons != null) {
                JSONObject button = buttons.optJSONObject(0);
                if (button != null) {
                    buttonName = button.optString("name");
                }
            }
        }

        public String getButtonName() {
            return buttonName;
        }

        public String getTips() {
            return tips;
        }

        public String getTitle() {
            return title;
        }
    }

    public String quickEnterText = "";
    public String phoneEnterText = "";
    public String onekeyEnterText = "";
    public String protocolText = "";
    public String helpText = "";
    public String tipsText = "";
    public String cmccTips = "";
    public String cuccTips = "";
    public String ctccTips = "";
    public String cmccProtocol = "";
    public String cuccProtocol = "";
    public String ctccProtocol = "";
    public boolean operatorOneKey;
    public boolean quickForce;
    public AcceptProtocolDialogEntity acceptProtocol;
    /**
     * Filled by parse from enter_sort. getEnterSort returns this same list object, not a copy.
     */
    public final List<String> enterSort = new ArrayList<>();

    public AcceptProtocolDialogEntity getAcceptProtocol() {
        return acceptProtocol;
    }

    public String getQuickEnterText() {
        return quickEnterText;
    }

    public String getCmccTips() {
        return cmccTips;
    }

    public String getCmccProtocol() {
        return cmccProtocol;
    }

    public String getCtccTips() {
        return ctccTips;
    }

    public String getCtccProtocol() {
        return ctccProtocol;
    }

    public String getCuccTips() {
        return cuccTips;
    }

    public String getCuccProtocol() {
        return cuccProtocol;
    }

    public List<String> getEnterSort() {
        return enterSort;
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        return new JSONLint()
                .same(0, "code")
                .notEmpty("result")
                .on(json);
    }

    public String getHelpText() {
        return helpText;
    }

    public String getPhoneEnterText() {
        return phoneEnterText;
    }

    public String getProtocolText() {
        return protocolText;
    }

    public String getOnekeyEnterText() {
        return onekeyEnterText;
    }

    public String getTipsText() {
        return tipsText;
    }

    public boolean isOperatorOneKey() {
        return operatorOneKey;
    }

    public boolean isQuickForce() {
        return quickForce;
    }

    @Override
    public void parse(JSONObject json) {
        // The three entry texts come from the nested enter object; without it they keep their
        // empty defaults.
        JSONObject enters = json.optJSONObject("enter");
        if (enters != null) {
            quickEnterText = enters.optString("quick", "");
            phoneEnterText = enters.optString("phone", "");
            onekeyEnterText = enters.optString("onekey", "");
        }
        protocolText = json.optString("protocol", "");
        helpText = json.optString("help", "");
        tipsText = json.optString("tips", "");

        JSONObject onekeyTips = json.optJSONObject("onekey_tips");
        if (onekeyTips != null) {
            cmccTips = onekeyTips.optString("cmcc", "");
            cuccTips = onekeyTips.optString("cucc", "");
            ctccTips = onekeyTips.optString("ctcc", "");
        }

        JSONObject onekeyProtocol = json.optJSONObject("onekey_protocol");
        if (onekeyProtocol != null) {
            cmccProtocol = onekeyProtocol.optString("cmcc", "");
            cuccProtocol = onekeyProtocol.optString("cucc", "");
            ctccProtocol = onekeyProtocol.optString("ctcc", "");
        }
        // A missing onekey_type defaults to operator, so operatorOneKey is true unless the server
        // sends a different value.
        String onekeyTp = json.optString("onekey_type", "operator");
        operatorOneKey = onekeyTp.equals("operator");

        JSONObject acceptProtocol = json.optJSONObject("accept_protocol");
        // Always constructed, even when accept_protocol is absent, so getAcceptProtocol is
        // non-null after parse.
        this.acceptProtocol = new AcceptProtocolDialogEntity(acceptProtocol);
        // With no default given, a missing quick_force reads as false.
        quickForce = json.optBoolean("quick_force");

        // Entries are appended in array order to the final list, which parse never clears.
        JSONArray enterSort = json.optJSONArray("enter_sort");
        if (enterSort != null && enterSort.length() > 0) {
            for (int i = 0; i < enterSort.length(); i++) {
                this.enterSort.add(enterSort.optString(i));
            }
        }
    }
}
