/*
 * Holds one clicker scheme as public mutable fields and converts it to and from the server's JSON.
 * parseObject fills every field from a JSON object and reads the spot style out of the nested
 * spot_ext object. initFromConfig instead starts an empty scheme styled from the current clicker
 * config. buildSpotExt writes the style fields back into a copy of spotExt, and toString emits the
 * flat fields plus that object, then splices the spots list in as a JSON array.
 */
package com.mivaria.operate.impl.clicker;

import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.GameToolConf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个连点方案：类型（1 连点 MODE_CLICK，2 录制 MODE_RECORD）、点位/录制的触摸序列、执行方式（立即/定时/倒计时）
 * 与重复设置，以及点位的样式（spot_ext）。toString 给出与 parseObject 相同格式的 JSON。
 */
public class Scheme {
    public int schemeId;
    public String displayName = "";
    public int type;
    public List<TouchEvent> spots = new ArrayList<>();

    public boolean spotKeptEnabled = true;
    /**
     * Keeps every key it was parsed with, so buildSpotExt also writes back keys this class has no
     * field for.
     */
    public JSONObject spotExt = new JSONObject();
    public double spotRadius;
    public int spotOutRadius;
    public int textSize;
    public int largeTextSize;
    /**
     * 录制方案单次执行的时长（spot_ext.single_duration），如 "00:01:23"
     */
    public String singleDuration = "";

    /**
     * 1 立即执行，2 定时，3 倒计时
     */
    public int timeStrategy = 1;
    public int delayHours;
    public int delayMinutes;
    public int delaySeconds;

    public boolean repeatEnabled;
    public int repeatCount;
    /**
     * 两轮之间的间隔（ms）
     */
    public int repeatInterval;

    /**
     * 新方案：取当前连点配置中的点位样式
     */
    public void initFromConfig(int type) {
        this.type = type;
        this.spots = new ArrayList<>();
        this.timeStrategy = 1;
        GameToolConf conf = GameTool.getInstance().getProvider().getConf();
        // With no config or no clickerConfig, the style fields keep their current values: 0 on a
        // new object, and true for spotKeptEnabled.
        ClickerConfig clickerConfig = conf == null ? null : conf.clickerConfig;
        if (clickerConfig != null) {
            spotKeptEnabled = clickerConfig.spotKept;
            spotRadius = clickerConfig.spotRadius;
            spotOutRadius = clickerConfig.spotOutRadius;
            textSize = clickerConfig.textSize;
            largeTextSize = clickerConfig.largeTextSize;
        }
        spotExt = buildSpotExt();
    }

    public void parseObject(JSONObject json) {
        schemeId = json.optInt("id");
        displayName = json.optString("name");
        // Defaults for missing keys: type is MODE_CLICK, spot_kept and time_strategy are 1, and
        // the other ints are 0. So a bare {} gives an immediately run click scheme with spots
        // kept.
        type = json.optInt("type", EventClickerProvider.MODE_CLICK);
        spotKeptEnabled = json.optInt("spot_kept", 1) == 1;
        timeStrategy = json.optInt("time_strategy", 1);
        delayHours = json.optInt("delay_hours");
        delayMinutes = json.optInt("delay_minutes");
        delaySeconds = json.optInt("delay_seconds");
        repeatEnabled = json.optInt("repeat_enabled") == 1;
        repeatCount = json.optInt("repeat_count");
        repeatInterval = json.optInt("repeat_interval");

        JSONObject ext = json.optJSONObject("spot_ext");
        // optJSONObject gives null both for a missing key and for a non-object value, so spotExt
        // is never null after parsing.
        spotExt = ext == null ? new JSONObject() : ext;
        spotRadius = spotExt.optDouble("spot_radius", 0);
        spotOutRadius = spotExt.optInt("spot_out_radius");
        textSize = spotExt.optInt("text_size");
        largeTextSize = spotExt.optInt("large_text_size");
        singleDuration = spotExt.optString("single_duration");

        // 点位为对象（连点）；录制的触摸也可为数组 [sampleTime, action, x, y]
        spots = new ArrayList<>();
        JSONArray array = json.optJSONArray("spots");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Items that are neither an object nor an array, such as numbers, strings or null,
                // are skipped, so spots can end up shorter than the JSON array.
                Object item = array.opt(i);
                if (item instanceof JSONObject) {
                    spots.add(new TouchEvent((JSONObject) item));
                } else if (item instanceof JSONArray) {
                    spots.add(new TouchEvent((JSONArray) item));
                }
            }
        }
    }

    public final JSONObject buildSpotExt() {
        JSONObject ext = new JSONObject();
        try {
            if (spotExt != null) {
                // Copying through a toString round trip keeps the puts below from changing spotExt
                // itself.
                ext = new JSONObject(spotExt.toString());
            }
            ext.put("spot_radius", spotRadius);
            ext.put("spot_out_radius", spotOutRadius);
            ext.put("text_size", textSize);
            ext.put("large_text_size", largeTextSize);
            // A single_duration already in spotExt wins over the field. For example, after parsing
            // "00:01:23", setting the field to "00:02:00" still outputs "00:01:23".
            if (!ext.has("single_duration") && singleDuration != null && !singleDuration.isEmpty()) {
                ext.put("single_duration", singleDuration);
            }
        } catch (JSONException ignored) {
        }
        return ext;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", schemeId);
            json.put("name", displayName);
            json.put("type", type);
            json.put("spot_kept", spotKeptEnabled ? 1 : 0);
            json.put("spot_ext", buildSpotExt());
            json.put("time_strategy", timeStrategy);
            json.put("delay_hours", delayHours);
            json.put("delay_minutes", delayMinutes);
            json.put("delay_seconds", delaySeconds);
            json.put("repeat_enabled", repeatEnabled ? 1 : 0);
            json.put("repeat_count", repeatCount);
            json.put("repeat_interval", repeatInterval);
        } catch (JSONException ignored) {
        }
        // TouchEvent.toString 已是 JSON 对象文本
        String head = json.toString();
        // Dropping the last character removes the closing brace. ArrayList.toString then writes
        // the elements as [e1, e2], and an empty list gives ,"spots":[]}.
        return head.substring(0, head.length() - 1) + ",\"spots\":" + spots + "}";
    }
}
