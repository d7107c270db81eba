/*
 * Holds a bubble message, meaning its id, content, a link, an optional final time and text, and
 * its first button, all parsed from one JSON object.
 */
package com.mivaria.operate.anti.entity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 气泡实体
 */
public class BubbleEntity{

    public String id;
    public String content;
    public LinkEntity link;
    public ButtonEntity button;
    /**
     * -1 marks that no final time was given, both before parse and when the final object has no
     * time key.
     */
    public long finalTime = -1;
    public String finalText;

    public String getContent() {
        return content;
    }

    public long getFinalTime() {
        return finalTime;
    }


    public String getId() {
        return id;
    }

    public LinkEntity getLink() {
        return link;
    }

    public String getFinalText() {
        return finalText;
    }

    public ButtonEntity getButton() {
        return button;
    }

    public void parse(JSONObject json) {
        id = json.optString("id");
        content = json.optString("content");

        JSONObject linkObject = json.optJSONObject("link");
        link = new LinkEntity();
        // parse runs even without a link; LinkEntity.parse returns early on null, leaving a
        // non-null link whose fields are empty defaults.
        link.parse(linkObject);

        JSONObject finalObject = json.optJSONObject("final");
        if (finalObject != null) {
            finalTime = finalObject.optLong("time", -1);
            finalText = finalObject.optString("text", "");
        }

        button = new ButtonEntity();

        JSONArray array = json.optJSONArray("buttons");
        if (array != null) {
            // Only the first button is kept; an empty array yields a null element, which
            // ButtonEntity.parse skips.
            JSONObject data = array.optJSONObject(0);
            button.parse(data);
        }
    }
}
