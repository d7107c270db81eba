/*
 * Builds one analytics event. Each put overload turns its value into a string at once and keeps it
 * in jsonData, except put with a PropertyContainer, which stores the container and reads it only
 * when toMap runs. toMap merges the event id, a millisecond timestamp, the stored values and the
 * container values into one string map. commit hands that map to this event's own Committer or, if
 * it has none, to the static Tracker.committer. tick and tack reuse the stored values to time an
 * interval.
 */
package com.mivaria.operate.support.track;

import android.text.TextUtils;

import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 行为统计事件
 *
 */
public class TrackEvent {

    /**
     * Holds every put value as a string, so tack reads the tick timestamp back from its text form.
     */
    public final JSONObject jsonData = new JSONObject();

    /**
     * 事件id
     */
    public final String eventId;

    /**
     * 属性容器
     */
    public final Map<String, PropertyContainer> containers = new ConcurrentHashMap<>();

    /**
     * 提交器
     */
    public Committer committer;

    public interface PropertyMapper {
        Map<String, Object> value();
    }

    public interface Property {
        Object value();
    }

    public TrackEvent(String eventId) {
        this.eventId = eventId;
    }

    /**
     * A new map is built on each call and later entries win: a stored value can replace event or
     * TIMELINE, and a container value replaces either.
     */
    public final Map<String, String> toMap() {
        Map<String, String> data = new HashMap<>();
        Iterator<String> keys = jsonData.keys();
        //set event id
        data.put("event", eventId);
        // Stamped when the map is built, not when the event was created.
        data.put("TIMELINE", String.valueOf(System.currentTimeMillis()));
        while (keys.hasNext()) {
            String name = keys.next();
            data.put(name, jsonData.optString(name));
        }
        //update containers
        for (Map.Entry<String, PropertyContainer> entry : containers.entrySet()) {
            PropertyContainer value = entry.getValue();
            if(value == null) {
                continue;
            }
            data.put(entry.getKey(), value.value());
        }
        return data;
    }

    /**
     * 提交
     */
    public void commit() {
        // The event's own committer wins over the global one; with neither, the event is dropped
        // and toMap is not run.
        Committer c = this.committer;
        if (c == null) {
            c = Tracker.committer;
        }
        if (c == null) {
            return;
        }
        c.commit(toMap());
    }

    public interface PropertyContainer {
        String value();
    }

    public interface Committer {
        void commit(Map<String, String> data);
    }

    /**
     * @param data  property mapper
     */
    public TrackEvent put(PropertyMapper data) {
        // value() is called now, so the mapper's values are fixed at this point, unlike a
        // PropertyContainer.
        return put(data.value());
    }

    /**
     * @param key   key
     * @param value value
     */
    public TrackEvent put(String key, Property value) {
        return put(key, value.value());
    }

    /**
     * @param key       key
     * @param container container
     * @return this
     */
    public TrackEvent put(String key, PropertyContainer container) {
        // A null or empty key is ignored; a null container would be rejected by ConcurrentHashMap
        // with a NullPointerException.
        if(!TextUtils.isEmpty(key)) {
            containers.put(key, container);
        }
        return this;
    }

    /**
     * 计时器-打卡
     *
     * @param key key
     */
    public TrackEvent tick(String key) {
        return put(key, System.currentTimeMillis());
    }

    /**
     * 计时器-停表
     *
     * @param key key
     * @return this
     */
    public TrackEvent tack(String key) {
        // Without an earlier tick the base is 0 and the result is the current epoch time. Example:
        // tick at 1000 ms and tack at 1250 ms store "250" under the same key, replacing the start
        // time.
        long value = jsonData.optLong(key, 0);
        return put(key, System.currentTimeMillis() - value);
    }

    /**
     * @param key   key
     * @param value value
     * @return this
     */
    public TrackEvent put(String key, Object value) {
        try {
            if(!TextUtils.isEmpty(key)) {
                // Null becomes an empty string and any other value its String.valueOf text.
                jsonData.putOpt(key, value == null ? "" : String.valueOf(value));
            }
        } catch (JSONException ignore) {}
        return this;
    }

    /**
     * @param value value
     */
    public TrackEvent put(Map<String, Object> value) {
        for (Map.Entry<String, Object> entry : value.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
        return this;
    }

    public TrackEvent put(AlResult<?> data) {
        put("result", new ChainedMap()
                .chain("code", data.code())
                .chain("success", data.success())
                .chain("message", data.message())
                .chain("data", data.data())
                .jsonfy());
        return this;
    }

    @Override
    public String toString() {
        return "TrackEvent{" +
                "id='" + eventId + '\'' +
                ", data=" + jsonData +
                ", containers=" + containers.keySet() +
                ", committer=" + committer +
                '}';
    }
}
