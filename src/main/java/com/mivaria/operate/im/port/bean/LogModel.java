/*
 * Pairs an event with a numeric log id so log records can be handled through BaseModel; both
 * fields are public and settable.
 */
package com.mivaria.operate.im.port.bean;

import com.mivaria.operate.im.message.PBThee;

public class LogModel implements BaseModel {
    public long logId;
    public PBThee.Event event;

    public LogModel() {
    }

    public void setLogId(long logId) {
        this.logId = logId;
    }

    /**
     * Drops only the event; logId keeps its value, so getId still returns it after clearing.
     */
    @Override
    public void clear() {
        event = null;
    }

    @Override
    public long getId() {
        return logId;
    }

    /**
     * for new model.
     */
    public LogModel(long logId, PBThee.Event event) {
        this.logId = logId;
        this.event = event;
    }

    @Override
    public PBThee.Event getEvent() {
        return event;
    }

    public void setEvent(PBThee.Event event) {
        this.event = event;
    }
}
