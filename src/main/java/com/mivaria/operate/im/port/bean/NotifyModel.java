/*
 * Carries one notification (id, type, expiry, title, content and raw payload) as a Parcelable.
 * writeToParcel and the Parcel constructor handle the six fields in the same order, and CREATOR
 * gives the framework a way to call that constructor.
 */
package com.mivaria.operate.im.port.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class NotifyModel implements Parcelable {
    public long msgId;
    public int msgType;
    public long expireTime;
    public String title;
    public String content;
    public byte[] payload;

    public NotifyModel() {
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public long getMsgId() {
        return msgId;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getContent() {
        return content;
    }

    public int getMsgType() {
        return msgType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(msgId);
        dest.writeInt(msgType);
        dest.writeLong(expireTime);
        dest.writeString(title);
        dest.writeString(content);
        // A null payload is written as length -1 and comes back as null from createByteArray.
        dest.writeByteArray(payload);
    }

    public NotifyModel(Parcel p) {
        msgId = p.readLong();
        msgType = p.readInt();
        expireTime = p.readLong();
        title = p.readString();
        content = p.readString();
        payload = p.createByteArray();
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Parcelable requires this static field; createFromParcel rebuilds an instance and newArray
     * allocates typed arrays.
     */
    public static final Parcelable.Creator<NotifyModel> CREATOR = new Parcelable.Creator<NotifyModel>() {
        @Override
        public NotifyModel createFromParcel(Parcel p) {
            return new NotifyModel(p);
        }

        @Override
        public NotifyModel[] newArray(int size) {
            return new NotifyModel[size];
        }
    };
}
