/*
 * Holds a verification dialog's content: texts, input placeholders, labels, examples, length
 * limits, error tip, links, buttons, two switch-account buttons and law text, parsed from one JSON
 * object. Unlike AgaDialogEntity, parse creates each nested entity first and fills it only when
 * its JSON object exists, so after parse no nested field is null, only possibly empty. isSuccess
 * ignores the HTTP status and checks the response body through a JSONLint chain on its code and
 * result keys.
 */
package com.mivaria.operate.anti.entity;

import android.text.TextUtils;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 认证弹窗实体
 */
public class AuthDialogEntity implements ResponseModel {

    public String id;
    public String childFunc;
    public int type;
    public String title;
    public String funcname;
    public String content;
    public String tips;
    public ButtonEntity closeButton;
    public SwitchAccountButtonEntity switchAccount;
    public SwitchAccountButtonEntity paySwitchAccount;
    public ButtonEntity btnLink;
    public LinkEntity link;
    public ButtonEntity button;
    public int sort;
    public String idcardPlaceholder;
    public String namePlaceholder;
    public String labelName;
    public String labelIdcard;
    public String nameExample;
    public String idcardExample;
    public LinkEntity authLink;
    public LawContentEntity lawContent;
    public int errTipsIcon;
    public String errTips;
    public int inputNameLimit;
    public int inputIdcardLimit;
    /**
     * Default used when transparency is missing or an empty string.
     */
    public float transparency = 0.6f;


    public int getType() {
        return type;
    }

    public ButtonEntity getButton() {
        return button;
    }

    public String getChildFunc() {
        return childFunc;
    }

    public ButtonEntity getCloseButton() {
        return closeButton;
    }

    public String getContent() {
        return content;
    }

    public int getErrTipsIcon() {
        return errTipsIcon;
    }

    public String getErrTips() {
        return errTips;
    }

    public String getFuncname() {
        return funcname;
    }

    public String getId() {
        return id;
    }

    public String getIdcardExample() {
        return idcardExample;
    }

    public int getInputIdcardLimit() {
        return inputIdcardLimit;
    }

    public String getIdcardPlaceholder() {
        return idcardPlaceholder;
    }

    public int getInputNameLimit() {
        return inputNameLimit;
    }

    public String getNamePlaceholder() {
        return namePlaceholder;
    }

    public String getLabelIdcard() {
        return labelIdcard;
    }

    public String getLabelName() {
        return labelName;
    }

    public LawContentEntity getLawContent() {
        return lawContent;
    }

    public LinkEntity getAuthLink() {
        return authLink;
    }

    public String getNameExample() {
        return nameExample;
    }

    public SwitchAccountButtonEntity getPaySwitchAccount() {
        return paySwitchAccount;
    }

    public LinkEntity getLink() {
        return link;
    }


    public int getSort() {
        return sort;
    }

    public SwitchAccountButtonEntity getSwitchAccount() {
        return switchAccount;
    }

    public ButtonEntity getBtnLink() {
        return btnLink;
    }

    public String getTips() {
        return tips;
    }

    public String getTitle() {
        return title;
    }

    public float getTransparency() {
        return transparency;
    }


    @Override
    public boolean isSuccess(int status, JSONObject response) {
        // 兼容接口，status没用
        return new JSONLint().same(200, "code").notEmpty("result").on(response);
    }

    @Override
    public void parse(JSONObject json) {
        // id is the key AntiEntity uses when it adds a pop_config auth dialog to otherPopups; a
        // missing id reads as an empty string, which keeps it out of that map.
        id = json.optString("id");
        childFunc = json.optString("child_func");
        title = json.optString("title");
        funcname = json.optString("funcname");
        content = json.optString("content");
        // Strings read with or without an explicit "" fallback both end up empty, not null, when
        // their key is missing.
        tips = json.optString("tips", "");
        idcardPlaceholder = json.optString("input_idcard_placeholder", "");
        namePlaceholder = json.optString("input_name_placeholder", "");
        labelName = json.optString("label_name", "");
        labelIdcard = json.optString("label_idcard", "");
        nameExample = json.optString("name_example", "");
        idcardExample = json.optString("idcard_example", "");
        sort = json.optInt("sort", 0);
        // type holds the number AntiEntity dispatched on, which is 3 for this class in both
        // pop_config and other_popups.
        type = json.optInt("type", 0);
        errTipsIcon = json.optInt("err_tips_icon", 0);
        // Both input limits fall back to 0 when their keys are missing.
        inputNameLimit = json.optInt("input_name_limit", 0);
        inputIdcardLimit = json.optInt("input_idcard_limit", 0);
        errTips = json.optString("err_tips", "");
        String transparency = json.optString("transparency");
        // Float.parseFloat throws NumberFormatException on non-numeric text, and this method does
        // not catch it.
        if (!TextUtils.isEmpty(transparency)) {
            this.transparency = Float.parseFloat(transparency);
        }
        link = new LinkEntity();
        JSONObject linkJson = json.optJSONObject("link");
        if (linkJson != null) {
            link.parse(linkJson);
        }
        authLink = new LinkEntity();
        // The auth link is read from the key aut_link, not auth_link.
        JSONObject authLinkJson = json.optJSONObject("aut_link");
        if (authLinkJson != null) {
            authLink.parse(authLinkJson);
        }
        closeButton = new ButtonEntity();
        JSONObject closeButtonJson = json.optJSONObject("close_button");
        if (closeButtonJson != null) {
            closeButton.parse(closeButtonJson);
        }
        btnLink = new ButtonEntity();
        JSONObject btnLinkJson = json.optJSONObject("btn_link");
        if (btnLinkJson != null) {
            btnLink.parse(btnLinkJson);
        }
        // Only the first element of buttons is used; an empty array makes optJSONObject(0) return
        // null, which ButtonEntity.parse ignores, leaving a button whose name and func are null.
        button = new ButtonEntity();
        JSONArray array = json.optJSONArray("buttons");
        if (array != null) {
            JSONObject data = array.optJSONObject(0);
            button.parse(data);
        }
        // switchAccount and paySwitchAccount come from separate keys; each keeps visible false
        // when its object is missing.
        switchAccount = new SwitchAccountButtonEntity();
        JSONObject switchAccountJson = json.optJSONObject("switch_account_button");
        if (switchAccountJson != null) {
            switchAccount.parse(switchAccountJson);
        }
        paySwitchAccount = new SwitchAccountButtonEntity();
        JSONObject paySwitchAccountJson = json.optJSONObject("pay_switch_account_button");
        if (paySwitchAccountJson != null) {
            paySwitchAccount.parse(paySwitchAccountJson);
        }
        // When law_content is missing, lawContent is still non-null but its strings stay null,
        // because LawContentEntity.parse is never called.
        lawContent = new LawContentEntity();
        JSONObject lawContentJson = json.optJSONObject("law_content");
        if (lawContentJson != null) {
            lawContent.parse(lawContentJson);
        }
    }
}
