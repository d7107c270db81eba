package com.mivaria.operate.support;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Chained Map, supports a chain-able put itself {@link #chain(Object, Object)}</p>
 *
 * <pre>
 * There is no out-of-box APIs, check these:
 * {@link #chain(Object, Object)}
 * {@link #jsonfy()}
 * {@link #opt(Object, Object)}
 * {@link #optJSONObject(Object)}
 * {@link #optString(Object, String)}
 * {@link #string(String...)}
 * </pre>
 *
 */
public class ChainedMap<K, V> extends LinkedHashMap<K, V> {


    /**
     * Chain-able put
     *
     * @param key   key of pair
     * @param value value of pair
     * @return this
     */
    public ChainedMap<K, V> chain(final K key, final V value) {

        // LinkedHashMap keeps insertion order, so jsonfy() and string() list entries in put order;
        // putting an existing key again updates its value but keeps its original position.
        put(key, value);

        return this;
    }

    /**
     * Jsonfy this map to JSON string
     *
     */
    public String jsonfy() {

        JSONStringer jsonStringer = new JSONStringer();

        try {
            jsonStringer.object();

            for (Map.Entry<K, V> item : this.entrySet()) {

                if (null == item.getKey() || null == item.getKey()) continue;

                // Keys become names through String.valueOf, so distinct keys with equal string
                // forms produce duplicate JSON names.
                jsonStringer.key(String.valueOf(item.getKey())).value(item.getValue());
            }

            jsonStringer.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonStringer.toString();
    }

    /**
     * Get value of {@code key}; If the cached value not exists, the default-value will be used
     *
     * @param key key of value to get
     * @param def default-value if the cached value not exists
     */
    public V opt(K key, V def) {

        V opt = get(key);

        // A key mapped to null also yields def.
        return null != opt ? opt : def;
    }

    /**
     * Opt returns a default {@link JSONObject} instance if the cached value not exists or
     * the cached value is not {@link JSONObject} instance
     *
     * @param key key of value
     */
    public JSONObject optJSONObject(K key) {

        Object o = get(key);

        return o instanceof JSONObject ? (JSONObject) o : new JSONObject();
    }

    /**
     * Opt returns a default {@link String} instance if the cached value not exists or
     * the cached value is not {@link String} instance
     *
     * @param key key of value
     */
    public String optString(K key, String def) {

        Object o = get(key);

        // No conversion is done: a value of another type, e.g. an Integer, returns def.
        return o instanceof String ? (String) o : def;
    }

    /**
     * To string like 'key="value", key="value"...'
     *
     * @param definitions definitions: single key-value pair definition, separator(default=', ')
     * @return the formatted map description string
     */
    public String string(String... definitions) {

        StringBuilder sb = new StringBuilder();

        String def = "'%s'='%s'";
        // An empty format falls back to the default. The format receives key then value, e.g. key
        // a with value 1 gives 'a'='1'. The separator may be empty, since only its presence is
        // checked.
        if (definitions.length >= 1 && !TextUtils.isEmpty(definitions[0])) {
            def = definitions[0];
        }

        String separator = ", ";
        if (definitions.length >= 2) {
            separator = definitions[1];
        }

        for (Map.Entry<K, V> item : this.entrySet()) {

            String str = String.format(def, item.getKey(), item.getValue());

            // The separator goes only between entries; an empty map gives "".
            if (0 != sb.length()) {
                sb.append(separator).append(str);
            } else {
                sb.append(str);
            }
        }

        return sb.toString();
    }
}
