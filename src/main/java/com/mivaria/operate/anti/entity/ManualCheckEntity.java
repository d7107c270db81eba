/*
 * Holds a manual check dialog's texts, error tip, links, close and action buttons, switch-account
 * button and law text, built by AntiEntity from type 4 entries. parse follows the same pattern as
 * AuthDialogEntity: each nested entity is created before its JSON is looked up, so none is null
 * after parse, and only the first element of buttons becomes button. Compared with
 * AuthDialogEntity it has no input fields, no pay switch-account button and no btn_link.
 */
package com.mivaria.operate.anti.entity;

import android.text.TextUtils;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 人工检测实体类
 */
public class ManualCheckEntity implements ResponseModel {

    public String id;
    public String childFunc;
    public int type;
    public String title;
    public String funcname;
    public String content;
    public String tips;
    public ButtonEntity closeButton;
    public SwitchAccountButtonEntity switchAccount;
    public LinkEntity link;
    public ButtonEntity button;
    public int sort;
    public LinkEntity authLink;
    public LawContentEntity lawContent;
    public int errTipsIcon;
    public String errTips;
    /**
     * Default used when transparency is missing or an empty string.
     */
    public float transparency = 0.6f;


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


    public LawContentEntity getLawContent() {
        return lawContent;
    }


    public LinkEntity getLink() {
        return link;
    }

    public LinkEntity getAuthLink() {
        return authLink;
    }

    public SwitchAccountButtonEntity getSwitchAccount() {
        return switchAccount;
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
        // A missing id reads as empty; AntiEntity stores this entity in otherPopups only under its
        // other_popups key, never by this id.
        id = json.optString("id");
        childFunc = json.optString("child_func");
        title = json.optString("title");
        funcname = json.optString("funcname");
        content = json.optString("content");
        tips = json.optString("tips", "");
        sort = json.optInt("sort", 0);
        // type is read again here even though AntiEntity has already chosen this class by it.
        type = json.optInt("type", 0);
        errTipsIcon = json.optInt("err_tips_icon", 0);
        errTips = json.optString("err_tips", "");
        link = new LinkEntity();
        JSONObject linkJson = json.optJSONObject("link");
        if (linkJson != null) {
            link.parse(linkJson);
        }
        authLink = new LinkEntity();
        // The auth link is read from the key aut_link.
        JSONObject authLinkJson = json.optJSONObject("aut_link");
        if (authLinkJson != null) {
            authLink.parse(authLinkJson);
        }
        String transparency = json.optString("transparency");
        // Float.parseFloat throws NumberFormatException on non-numeric text, and this method does
        // not catch it.
        if (!TextUtils.isEmpty(transparency)) {
            this.transparency = Float.parseFloat(transparency);
        }
        closeButton = new ButtonEntity();
        JSONObject closeButtonJson = json.optJSONObject("close_button");
        if (closeButtonJson != null) {
            closeButton.parse(closeButtonJson);
        }
        button = new ButtonEntity();
        // Only the first button is used; an empty array yields a null element, which
        // ButtonEntity.parse ignores.
        JSONArray array = json.optJSONArray("buttons");
        if (array != null) {
            JSONObject data = array.optJSONObject(0);
            button.parse(data);
        }
        switchAccount = new SwitchAccountButtonEntity();
        JSONObject switchAccountJson = json.optJSONObject("switch_account_button");
        if (switchAccountJson != null) {
            switchAccount.parse(switchAccountJson);
        }
        // When law_content is missing, lawContent stays non-null with null strings.
        lawContent = new LawContentEntity();
        JSONObject lawContentJson = json.optJSONObject("law_content");
        if (lawContentJson != null) {
            lawContent.parse(lawContentJson);
        }
    }

}
