/*
 * Event id strings, plus two public static attributes that ImplEventReport reads as element name
 * and referrer; both start empty and any caller can change them.
 */
package com.mivaria.operate.impl.report;

public class ImplEventId {

	public static class EventAttribute {
		public static String elementName = "";
		public static String referrer = "";
	}

	public static final String acceleratorExecute = "accelerator_execute";
	public static final String acceleratorMinimalismClick = "accelerator_minimalism_click";

	public static final String floatWindowExecute = "float_window_execute";
	public static final String floatWindowModeClick = "float_window_mode_click";

}
