/*
 * Builds a dash-separated path string that starts with "sdk" plus a formatted game segment.
 * Callers chain sections, single key-value pairs or whole parameter maps onto it, then call build.
 */
package com.mivaria.operate.action;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;

import java.util.Map;

public class FromPathBuilder {
    public StringBuilder builder;

    public FromPathBuilder() {
        // The game segment is omitted when the config has no gameConfig, leaving just "sdk".
        builder = new StringBuilder("sdk")
                .append(OperateProvider.getInstance().getConfigModel().gameConfig == null ? "" :
                        Res.getString(Res.string("thee_ope_action_game_key_name"),
                                TheeOperate.getOptions().getGameId(),
                                OperateProvider.getInstance().getConfigModel().gameConfig.key));
    }

    public FromPathBuilder appendPair(String key, String paramKey, String paramValue) {
        // For example appendPair("a", "b", "c") adds "-a[b=c]"; keys and values are appended
        // without escaping.
        builder.append("-").append(key).append("[").append(paramKey)
                .append("=").append(paramValue).append("]");
        return this;
    }

    public FromPathBuilder appendParams(String key, Map<String, String> params) {
        builder.append("-").append(key).append("[");
        boolean firstParam = true;
        // Pairs are joined with "&" in the map's iteration order, so {x=1, y=2} under key "p"
        // gives "-p[x=1&y=2]", and an empty map gives "-p[]".
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (firstParam) {
                firstParam = false;
            } else {
                builder.append("&");
            }
            builder.append(param.getKey()).append("=").append(param.getValue());
        }
        builder.append("]");
        return this;
    }

    public FromPathBuilder appendSection(String key) {
        builder.append("-").append(key);
        return this;
    }

    public String build() {
        return builder.toString();
    }
}
