package com.mivaria.operate.im.port.bean;

import android.os.Parcelable;

// Delivers a result
public interface IResult {
    /**
     * Receives one result; any Parcelable type may be passed.
     */
    void deliver(Parcelable e);
}
