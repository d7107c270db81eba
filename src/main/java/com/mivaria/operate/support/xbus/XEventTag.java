/*
 * Names an event by a class segment from AddressLocator plus an offset, and id() is their sum. A
 * class given segment 1200 with offset 3 yields 1203, and offsets of 100 or more can overlap the
 * next segment. sticky is a mutable flag read by XBus.register and dispatchEvent.
 */
package com.mivaria.operate.support.xbus;

public class XEventTag {
    /**
     * id offset base on {@link XEventTag#segmentId}
     */
    public final int offsetId;
    /**
     * segment id, shard different segment for different class.
     */
    public final int segmentId;

    public boolean sticky = false;

    public XEventTag(Class<?> clazz, int offsetId) {
        this.segmentId = AddressLocator.allocClassSegment(clazz);
        this.offsetId = offsetId;
    }

    public int id() {
        return segmentId + offsetId;
    }

    public XEventTag sticky(boolean sticky) {
        this.sticky = sticky;
        return this;
    }

    @Override
    public String toString() {
        return "XEventTag{" +
                "segmentId=" + segmentId +
                ", offsetId=" + offsetId +
                ", sticky=" + sticky +
                '}';
    }
}
