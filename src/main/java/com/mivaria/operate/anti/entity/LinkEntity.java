/*
 * Holds a link's name, url, forum id and tid read from a JSON object.
 */
package com.mivaria.operate.anti.entity;

import org.json.JSONObject;

/**
 * 链接
 */
public class LinkEntity {
    public String url;
    public String name;

    public int forumsId;
    public int tid;

    public int getTid() {
        return tid;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public void parse(JSONObject jsonObject) {
        // A null object leaves the strings null and both ids 0; BubbleEntity relies on this when
        // it passes a missing link.
        if (jsonObject == null) {
            return;
        }
        name = jsonObject.optString("name", "");
        url = jsonObject.optString("url");
        forumsId = jsonObject.optInt("forums_id");

        tid = jsonObject.optInt("tid", 0);
    }
}
