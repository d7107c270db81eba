/*
 * Turns the server's JSON download payload into plain fields: the APK URL, version name, logo and
 * card text, a fold flag, three mini-version names, and four nested sections. BaseModel holds the
 * dialog text for download and for upgrade, and TipModel holds the tip and install text.
 * org.json's opt getters return "" or 0 for missing keys instead of throwing, so parse tolerates
 * partial payloads.
 */
package com.mivaria.operate.action;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class VendingAppDownloadModel {

    public String apkDownloadUrl;

    public BaseModel download;

    public BaseModel upgrade;

    public TipModel downloadTip;

    public TipModel installTip;

    public String versionName;

    public String logo, card, miniDefault, miniWelfare, miniChat;

    public boolean foldUp;

    public void parse(JSONObject data) {
        apkDownloadUrl = data.optString("apk_download_url");
        versionName = data.optString("version_name");
        logo = data.optString("logo");
        card = data.optString("card");
        // Only the value 1 gives true; a missing key or any other number gives false.
        foldUp = data.optInt("fold_up", 0) == 1;

        // When "mini_versions" is absent, the three mini fields stay null.
        JSONObject miniObject = data.optJSONObject("mini_versions");
        if (miniObject != null) {
            miniDefault = miniObject.optString("default");
            miniWelfare = miniObject.optString("welfare");
            miniChat = miniObject.optString("chat");
        }

        // All four sections are always built, even when their key is missing, so callers can
        // dereference them; their fields are then null for BaseModel and "" for TipModel.
        download = new BaseModel(data.optJSONObject("download"));
        upgrade = new BaseModel(data.optJSONObject("upgrade"));
        downloadTip = new TipModel(data.optJSONObject("download_tip"));
        installTip = new TipModel(data.optJSONObject("install_tip"));
    }

    public static class BaseModel {

        public String title, tips;

        public String firstButtonName, secondButtonName;

        public BaseModel(JSONObject jsonObject) {
            if (jsonObject != null) {
                title = jsonObject.optString("title");
                tips = jsonObject.optString("tips");
                // Only the first two entries are read: index 0 is the negative label and index 1
                // the positive label in the dialog. Extra entries are ignored, and missing ones
                // leave the label null.
                JSONArray buttons = jsonObject.optJSONArray("buttons");
                if (buttons != null) {
                    JSONObject buttonItem = buttons.optJSONObject(0);
                    if (buttonItem != null) {
                        firstButtonName = buttonItem.optString("name");
                    }
                    buttonItem = buttons.optJSONObject(1);
                    if (buttonItem != null) {
                        secondButtonName = buttonItem.optString("name");
                    }
                }
            }
        }
    }

    public static class TipModel {

        /**
         * These "" defaults remain when the section is absent.
         */
        public String title = "";

        public String button = "";

        public String leftButton = "";

        public String rightButton = "";

        public String cardTitle = "";

        public int installCount;

        public TipModel(JSONObject jsonObject) {

            if (jsonObject != null) {
                title = jsonObject.optString("title");
                button = jsonObject.optString("button");
                leftButton = jsonObject.optString("left_button");
                rightButton = jsonObject.optString("right_button");
                cardTitle = jsonObject.optString("card_title");
                // Yields 0 when the key is missing or not numeric.
                installCount = jsonObject.optInt("install_count");
            }
        }
    }
}
