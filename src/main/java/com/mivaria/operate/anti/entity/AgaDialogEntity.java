/*
 * Holds the data shown by the Aga dialog, and the offline dialog reuses the same shape, built from
 * one JSON object by parse. parse first lets ButtonsEntity fill the inherited buttons array, then
 * reads the scalar texts, an optional link, the before-start countdown texts and times, an
 * optional transparency override and a close button. Strings read with optString come back empty
 * rather than null when a key is missing, but link and closeButton stay null unless their JSON
 * objects are present.
 */
package com.mivaria.operate.anti.entity;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Aga弹窗和离线弹窗共用数据
 */
public class AgaDialogEntity extends ButtonsEntity {

    public String dialogId;
    public boolean doLogout;
    public String content;
    public String tips;
    public ButtonEntity closeButton;
    public LinkEntity link;
    public long beforeStart;
    public String beforeStartFormat;
    public String beforeStartTitle;
    public String beforeStartCountdownTitle;
    public String beforeStartCountdownFormat;
    public long beforeStartCountdown;
    public String beforeStartText;
    /**
     * Default used when the JSON gives no transparency or an empty string; only a non-empty value
     * replaces it.
     */
    public float transparency = 0.6f;

    public String getDialogId() {
        return dialogId;
    }

    public boolean isDoLogout() {
        return doLogout;
    }

    public float getTransparency() {
        return transparency;
    }

    public String getContent() {
        return content;
    }

    public String getTips() {
        return tips;
    }

    public ButtonEntity getCloseButton() {
        return closeButton;
    }

    public LinkEntity getLink() {
        return link;
    }

    public long getBeforeStart() {
        return beforeStart;
    }

    public String getBeforeStartFormat() {
        return beforeStartFormat;
    }

    public String getBeforeStartTitle() {
        return beforeStartTitle;
    }

    public String getBeforeStartCountdownTitle() {
        return beforeStartCountdownTitle;
    }

    public String getBeforeStartCountdownFormat() {
        return beforeStartCountdownFormat;
    }

    public long getBeforeStartCountdown() {
        return beforeStartCountdown;
    }

    public String getBeforeStartText() {
        return beforeStartText;
    }

    @Override
    public void parse(JSONObject data) {
        // Runs first so the inherited buttons array is filled from the same object's buttons key
        // before the subclass fields.
        super.parse(data);
        // Only the integer 1 turns logout on; a missing key reads as 0, and 0, 2 or any other
        // number give false.
        doLogout = data.optInt("do_logout") == 1;
        content = data.optString("content");
        tips = data.optString("tips");
        dialogId = data.optString("id");

        JSONObject link = data.optJSONObject("link");
        // Without a link object the field stays null rather than holding an empty LinkEntity,
        // unlike AuthDialogEntity, which always creates one.
        if (link != null) {
            LinkEntity linkEntity = new LinkEntity();
            linkEntity.parse(link);
            this.link = linkEntity;
        }
        beforeStart = data.optLong("before_start");
        beforeStartFormat = data.optString("before_start_format");
        beforeStartTitle = data.optString("before_start_title");
        beforeStartCountdownTitle = data.optString("before_start_countdown_title");
        beforeStartCountdownFormat = data.optString("before_start_countdown_format");
        beforeStartCountdown = data.optLong("before_start_countdown");
        beforeStartText = data.optString("before_start_text");
        String transparency = data.optString("transparency");
        // Transparency arrives as a string; Float.parseFloat throws NumberFormatException on text
        // that is not a number, and parse does not catch it.
        if (!TextUtils.isEmpty(transparency)) {
            this.transparency = Float.parseFloat(transparency);
        }

        JSONObject closeButton = data.optJSONObject("close_button");
        // A close_button whose show flag is false or absent leaves closeButton null, so a null
        // check tells whether the dialog has a close button.
        if (closeButton != null && closeButton.optBoolean("show")) {
            ButtonEntity buttonEntity = new ButtonEntity();
            buttonEntity.parse(closeButton);
            this.closeButton = buttonEntity;
        }
    }
}
