/*
 * Holds a law text block, meaning its content, title, url and link text, parsed from one JSON
 * object.
 */
package com.mivaria.operate.anti.entity;

import org.json.JSONObject;

public class LawContentEntity {

    public String content;


    public String title;
    public String url;
    public String linkText;

    public String getContent() {
        return content;
    }

    public void parse(JSONObject lawContent) {
        if (lawContent == null) {
            return;
        }
        // For a non-null object each missing key becomes an empty string; link text is read from
        // link_txt.
        content = lawContent.optString("content", "");
        title = lawContent.optString("title", "");
        url = lawContent.optString("url", "");
        linkText = lawContent.optString("link_txt", "");
    }
}
