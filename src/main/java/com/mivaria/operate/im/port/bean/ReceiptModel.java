/*
 * Pairs an event with a numeric receipt id so receipt records can be handled through BaseModel;
 * both fields are public and settable.
 */
package com.mivaria.operate.im.port.bean;

import com.mivaria.operate.im.message.PBThee;

public class ReceiptModel implements BaseModel {
    public long receiptId;
    public PBThee.Event event;

    public ReceiptModel() {
    }

    public void setReceiptId(long receiptId) {
        this.receiptId = receiptId;
    }

    /**
     * Only the event is released; receiptId keeps its value, so getId is unchanged by clearing.
     */
    @Override
    public void clear() {
        event = null;
    }

    @Override
    public long getId() {
        return receiptId;
    }

    /**
     * for new model.
     */
    public ReceiptModel(long receiptId, PBThee.Event event) {
        this.receiptId = receiptId;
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
