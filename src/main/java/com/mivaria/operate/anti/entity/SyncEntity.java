/*
 * Holds a sync dialog's title, tip, id, product and third-party logo and name, link, first button,
 * switch-account button, btn_link button and law text, built by AntiEntity from type 7 entries.
 * parse creates each nested entity before looking up its JSON, so none is null after parse.
 * isSuccess checks the body through the JSONLint chain on code and result and ignores the HTTP
 * status.
 */
package com.mivaria.operate.anti.entity;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncEntity implements ResponseModel {
    public String id;
    public String tip;
    public String title;

    /**
     * Only the first element of the buttons array is stored here.
     */
    public ButtonEntity button;
    public LinkEntity link;
    public SwitchAccountButtonEntity switchAccount;//切换账号

    public ButtonEntity btnLink;

    public LawContentEntity lawContent;

    public String getThirdPartyLogo() {
        return thirdPartyLogo;
    }

    public String getThirdPartyName() {
        return thirdPartyName;
    }

    public String productLogo;
    public String productName;

    public String thirdPartyLogo;

    public String thirdPartyName;


    public ButtonEntity getButton() {
        return button;
    }

    public String getId() {
        return id;
    }

    public String getProductLogo() {
        return productLogo;
    }

    public String getProductName() {
        return productName;
    }

    public LawContentEntity getLawContent() {
        return lawContent;
    }


    public LinkEntity getLink() {
        return link;
    }

    public ButtonEntity getBtnLink() {
        return btnLink;

    }

    @Override
    public boolean isSuccess(int status, JSONObject response) {
        return new JSONLint().same(200, "code").notEmpty("result").on(response);

    }

    public SwitchAccountButtonEntity getSwitchAccount() {
        return switchAccount;
    }


    public String getTip() {
        return tip;
    }

    public String getTitle() {
        return title;
    }


    @Override
    public void parse(JSONObject jsonObject) {

        // There is no null check on jsonObject; AntiEntity only passes non-null entries.
        link = new LinkEntity();
        JSONObject linkJson = jsonObject.optJSONObject("link");
        if (linkJson != null) {
            link.parse(linkJson);
        }

        button = new ButtonEntity();
        // An empty array yields a null element, which ButtonEntity.parse ignores, leaving name and
        // func null.
        JSONArray array = jsonObject.optJSONArray("buttons");
        if (array != null) {
            JSONObject data = array.optJSONObject(0);
            button.parse(data);
        }
        switchAccount = new SwitchAccountButtonEntity();
        JSONObject switchAccountJson = jsonObject.optJSONObject("switch_account_button");
        if (switchAccountJson != null) {
            switchAccount.parse(switchAccountJson);
        }
        lawContent = new LawContentEntity();
        JSONObject lawContentJson = jsonObject.optJSONObject("law_content");
        if (lawContentJson != null) {
            lawContent.parse(lawContentJson);
        }
        btnLink = new ButtonEntity();
        // The local btnLink shadows the field, which is why the field is reached through
        // this.btnLink.
        JSONObject btnLink = jsonObject.optJSONObject("btn_link");
        if (btnLink != null) {
            this.btnLink.parse(btnLink);
        }

        title = jsonObject.optString("title");
        tip = jsonObject.optString("tip");
        // id is the key AntiEntity uses to add a pop_config sync entity to otherPopups; it is
        // empty when missing, which keeps the entity out of that map.
        id = jsonObject.optString("id");
        productLogo = jsonObject.optString("3387logo");
        productName = jsonObject.optString("3387name");
        thirdPartyLogo = jsonObject.optString("third_party_logo");
        thirdPartyName = jsonObject.optString("third_party_name");
    }

}
