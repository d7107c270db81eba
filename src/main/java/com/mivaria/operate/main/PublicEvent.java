/*
 * Event type on the XEvent bus: obtain wraps an event code, and tag builds the XEventTag for this
 * class and a type.
 */
package com.mivaria.operate.main;

import com.mivaria.operate.support.xbus.XEvent;
import com.mivaria.operate.support.xbus.XEventTag;

/**
 *各模块要广播出去的事件
 */
public class PublicEvent extends XEvent {
	//点击事件上报
	public static final int E_CLICK_REPORT = 1;

	public PublicEvent(int event) {
		super(event);
	}

	public static PublicEvent obtain(int event) {
		return new PublicEvent(event);
	}

	public static XEventTag tag(int type) {
		return new XEventTag(PublicEvent.class, type);
	}
}
