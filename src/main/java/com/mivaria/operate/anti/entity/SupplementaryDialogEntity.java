/*
 * Holds a supplementary dialog's id, texts, sort and type together with the inherited buttons,
 * built by AntiEntity for type 1 entries of other_popups.
 */
package com.mivaria.operate.anti.entity;

import org.json.JSONObject;

/**
 * 补充弹窗
 */
public class SupplementaryDialogEntity extends ButtonsEntity {

    public String id, content, funcname, tips, title;
    public int type;
    public int sort;


    public String getContent() {
        return content;
    }

    public String getTips() {
        return tips;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void parse(JSONObject data) {
        // Fills the inherited buttons array first, so getFirstButton and getSecondButton work once
        // parse returns.
        super.parse(data);
        id = data.optString("id");
        content = data.optString("content");
        funcname = data.optString("funcname");
        tips = data.optString("tips");
        title = data.optString("title");
        sort = data.optInt("sort", 0);
        type = data.optInt("type", 0);
    }
}
