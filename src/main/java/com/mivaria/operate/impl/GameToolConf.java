/*
 * Maps the tool-conf response into per-tool settings and can turn the speedup part back into JSON
 * for the web side. isSuccess accepts data whose code equals 0 and whose result is not empty.
 * parse then builds the clicker, floater and speedup configurations, substituting an empty JSON
 * object for any missing section so that none of the three is null afterward.
 */
package com.mivaria.operate.impl;

import com.mivaria.operate.impl.clicker.ClickerConfig;
import com.mivaria.operate.impl.floater.FloaterConfig;
import com.mivaria.operate.impl.speedup.SpeedupConfig;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONException;
import org.json.JSONObject;

public class GameToolConf implements ResponseModel {
    
    public String assistIcon;
    
    public ClickerConfig clickerConfig;
    
    public SpeedupConfig speedupConfig;
    
    public FloaterConfig floaterConfig;


    /**
     * Needs parse to have run, since speedupConfig is dereferenced; the Speedup and isSpeedUp keys
     * come from two different fields.
     */
    public JSONObject getSpeedupConfigJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("SpeedupRate", speedupConfig.speedupRate);
            jsonObject.put("Speedup", speedupConfig.speedup);
            jsonObject.put("SpeedDown", speedupConfig.speedDown);
            jsonObject.put("isSpeedUp", speedupConfig.speedUp);
        } catch (JSONException ignored) {
        }
        return jsonObject;
    }

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        return new JSONLint()
                .same(0, "code")
                .notEmpty("result")
                .on(data);
    }

    @Override
    public void parse(JSONObject result) {
        // optString yields an empty string when engine is absent, and the floater config receives
        // that value as given.
        String engine = result.optString("engine");

        JSONObject jsonObject = result.optJSONObject("clicker");
        clickerConfig = new ClickerConfig();
        clickerConfig.parse(jsonObject != null ? jsonObject : new JSONObject());

        jsonObject = result.optJSONObject("floater");
        floaterConfig = new FloaterConfig(jsonObject != null ? jsonObject : new JSONObject());
        floaterConfig.setEngineType(engine);

        jsonObject = result.optJSONObject("speedup");
        speedupConfig = new SpeedupConfig(jsonObject != null ? jsonObject : new JSONObject());

        // A missing assist_icon becomes an empty string rather than null.
        assistIcon = result.optString("assist_icon");
    }

}
