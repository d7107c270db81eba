/*
 * Holds the clicker configuration that Request.execute builds as a ResponseModel for the tool-conf
 * call. isSuccess accepts a body only when JSONLint finds code equal to 0 and a non-empty
 * "result". parse reads its fields from a nested "clicker" object when present, otherwise from the
 * given object, and builds the Scheme list. toString produces the text that ClickerConfProvider
 * hands back through its callback.
 */
package com.mivaria.operate.impl.clicker;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClickerConfig implements ResponseModel {
    public boolean switched;
    public String webUrl;
    public boolean spotKept;
    public JSONObject spotExt;
    public JSONObject clicker;
    /**
     * Filled by parse in array order. It stays empty when "schemes" is missing or empty.
     */
    public List<Scheme> schemes = new ArrayList<>();
    public double spotRadius;
    public int spotOutRadius;
    public int textSize;
    public int largeTextSize;


    public ClickerConfig() {
    }

    public String getClickerJson() {
        return String.valueOf(this.clicker);
    }

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        return new JSONLint().same(0, "code").notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject jsonObject) {
        // Accepts both a wrapped object and a bare one: if a "clicker" child exists, every field
        // below is read from it, and clicker stores that child.
        JSONObject parsed = jsonObject.optJSONObject("clicker");
        if (parsed != null) {
            jsonObject = parsed;
        }

        this.clicker = jsonObject;
        this.switched = jsonObject.optBoolean("switched");
        // "set" is always appended, so a web_url of "ab/" becomes "ab/set".
        this.webUrl = jsonObject.optString("web_url") + "set";
        // A missing spot_kept counts as 1 and gives true; any other number, such as 0 or 2, gives
        // false.
        this.spotKept = jsonObject.optInt("spot_kept", 1) == 1;
        this.spotExt = jsonObject.optJSONObject("spot_ext");
        // Without spot_ext, the four size fields keep their defaults of 0 and 0.0.
        if (this.spotExt != null) {
            this.spotRadius = spotExt.optDouble("spot_radius");
            this.spotOutRadius = spotExt.optInt("spot_out_radius");
            this.textSize = spotExt.optInt("text_size");
            this.largeTextSize = spotExt.optInt("large_text_size");
        }

        JSONArray schemes = jsonObject.optJSONArray("schemes");
        if (schemes != null && schemes.length() > 0) {
            for (int i = 0; i < schemes.length(); i++) {
                Scheme scheme = new Scheme();
                // A non-object array entry reaches parseObject as null, because optJSONObject
                // returns null for it.
                scheme.parseObject(schemes.optJSONObject(i));
                this.schemes.add(scheme);
            }
        }

    }

    @Override
    public String toString() {
        // switched is written as a bare boolean while spot_kept is quoted as the string "true" or
        // "false". schemes is rendered by List.toString using each Scheme's own toString.
        return "{\"switched\":" + this.switched + ",\"web_url\":\"" + this.webUrl + "\",\"spot_kept\":\"" + this.spotKept + "\",\"spot_ext\":" + this.spotExt + ",\"schemes\":" + this.schemes + "}";
    }
}
