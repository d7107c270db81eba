/*
 * Represents one received push message. deliver copies the fields of a NotifyModel into this
 * object, and the getters, toJsonString and toString expose them to message listeners such as
 * InstantMessage's logger. The body is kept as raw bytes and decoded with the platform default
 * charset only when a string or JSON form is asked for.
 */
package com.mivaria.operate.im.port.api;

import android.os.Parcelable;

import com.mivaria.operate.im.port.bean.IResult;
import com.mivaria.operate.im.port.bean.NotifyModel;

import org.json.JSONException;
import org.json.JSONObject;

public class PushResult implements IResult {
    public long id;
    public long timestamp;
    public String from;
    public String to;
    public PushType type;
    public byte[] body;

    public byte[] getBody() {
        return body;
    }

    public String getFrom() {
        return from;
    }

    public long getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTo() {
        return to;
    }

    public PushType getType() {
        return type;
    }

    public String toJsonString() {
        try {
            // Non-JSON content prints the stack trace and yields "{}".
            JSONObject jsonObject = new JSONObject(new String(body));
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    @Override
    public String toString() {
        return "PushResult{" +
                "id=" + id +
                ", timestamp=" + timestamp +
                ", from='" + from + '\'' +
                ", to='" + to + '\'' +
                ", type=" + type +
                ", body=" + new String(body) +
                '}';
    }

    @Override
    public void deliver(Parcelable parcelable) {
        // The parcel must be a NotifyModel or the cast throws ClassCastException; expire time is
        // stored as timestamp, title as from and content as to.
        NotifyModel model = (NotifyModel) parcelable;
        id = model.getMsgId();
        timestamp = model.getExpireTime();
        from = model.getTitle();
        to = model.getContent();
        // Going through typeNameOf means every int gives an existing constant name, so 2 becomes
        // GROUP, 7 becomes UNKNOWN, and PushType.valueOf does not throw here.
        type = PushType.valueOf(typeNameOf(model.getMsgType()));
        body = model.getPayload();
    }

    public static String typeNameOf(int type) {
        switch (type) {
            case 1:
                return "PRIVATE";

            case 2:
                return "GROUP";

            case 3:
                return "BROADCAST";

            default:
                return "UNKNOWN";
        }
    }

    /**
     * Constant names must match the strings returned by typeNameOf, or deliver throws
     * IllegalArgumentException.
     */
    public enum PushType {
        UNKNOWN, PRIVATE, GROUP, BROADCAST
    }
}
