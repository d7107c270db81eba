/*
 * Internal XBus event type carrying an integer code; loaded builds the event posted after the
 * package loads, and tag builds the matching tag for a code.
 */
package com.mivaria.operate.dll;

import com.mivaria.operate.support.xbus.XEvent;
import com.mivaria.operate.support.xbus.XEventTag;

/**
 * SDK内部代码事件，仅仅在SDK內部使用
 */
public class DLLEvent extends XEvent {

    static final int LOADED = 0x01;

    public DLLEvent(int code) {
        super(code);
    }

    public static DLLEvent loaded() {
        return new DLLEvent(LOADED);
    }

    public static XEventTag tag(int code) {
        return new XEventTag(DLLEvent.class, code);
    }
}
