/*
 * Holds a loading window's content, last value, popup id and transparency, built by AntiEntity
 * from the type 5 entry of pop_config. isSuccess ignores the HTTP status and checks the body
 * through the JSONLint chain on code and result.
 */
package com.mivaria.operate.anti.entity;

import android.text.TextUtils;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * 加载窗口
 */
public class LoadingEntity implements ResponseModel {

    public String content;
    /**
     * Default used when transparency is missing or an empty string.
     */
    public float transparency = 0.6f;
    public int last;
    public String popupId;

    public String getContent() {
        return content;
    }

    public int getLast() {
        return last;
    }

    public String getPopupId() {
        return popupId;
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
    public void parse(JSONObject jsonObject) {
        // There is no null check, so the caller must pass a non-null object; AntiEntity ensures
        // this by skipping null array entries.
        content = jsonObject.optString("content");
        popupId = jsonObject.optString("popup_id", "");
        // last falls back to 0 when absent.
        last = jsonObject.optInt("last");
        String transparency = jsonObject.optString("transparency");
        if (!TextUtils.isEmpty(transparency)) {
            this.transparency = Float.parseFloat(transparency);
        }
    }
}
