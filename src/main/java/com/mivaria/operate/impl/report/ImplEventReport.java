/*
 * Builds JSON payloads for analytics events and sends each one as a string, with a fixed event
 * name, through the provider's reportEvent. Values come from localized strings, the speedup config
 * and the clicker's current scheme. JSON errors are printed and the event is dropped.
 */
package com.mivaria.operate.impl.report;

import android.text.TextUtils;
import android.view.MotionEvent;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.EventClickerProvider;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.clicker.TouchEvent;
import com.mivaria.operate.impl.speedup.SpeedupConfig;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;

public class ImplEventReport {

	public static final String referrerKey = "referrer";
	public static final String elementNameKey = "element_name";
	public static final String itemTypeKey = "item_type";

	/**
	 * elementName is a string resource id resolved through DLLRes. The referrer depends on whether
	 * the clicker's scheme was edited, and element_content (click or record mode) is added only
	 * while a scheme is selected.
	 */
	public static void reportFloatClick(int elementName) {
		try {
			JSONObject object = new JSONObject();
			String currentEn = DLLRes.getString(elementName);
			object.put(elementNameKey, currentEn);
			int res = GameTool.getInstance().getClicker().isSchemeEdited()
					? Res.string("thee_ope_event_clicker_str_scheme_list")
					: Res.string("thee_ope_event_clicker_str_scheme_select");
			String referrer = DLLRes.getString(res);
			object.put(referrerKey, referrer);
			if (GameTool.getInstance().getClicker().getEventProvider().getScheme() != null) {
				object.put("element_content", DLLRes
						.getString(Res.string(GameTool.getInstance().getClicker().getEventProvider()
								.getScheme().type == EventClickerProvider.MODE_CLICK ? "thee_ope_event_clicker_str_click"
								: "thee_ope_event_clicker_str_record")));
			}
			DLLImplApk.singleton().getProvider().reportEvent("linker_ifloat_window_click",
					object.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void reportSpeedupExecute() {
		// No speedup config means no event; item_type tells speeding up from slowing down.
		SpeedupConfig config = GameTool.getInstance().getProvider().getConf().speedupConfig;
		if (config == null) {
			return;
		}
		try {
			JSONObject object = new JSONObject();
			object.put(elementNameKey, config.name);
			// Whatever the shared attribute holds at call time, empty by default.
			object.put(referrerKey, ImplEventId.EventAttribute.referrer);
			object.put(itemTypeKey,
					DLLRes.getString(Res.string(
							config.speedUp ? "thee_ope_event_str_speed_up" : "thee_ope_event_str_speed_down")));
			DLLImplApk.singleton().getProvider().reportEvent("accelerator_execute",
					object.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void reportMinimalismClick() {
		try {
			JSONObject object = new JSONObject();
			object.put(elementNameKey, ImplEventId.EventAttribute.elementName);
			DLLImplApk.singleton().getProvider().reportEvent("accelerator_minimalism_click",
					object.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null when no scheme is selected; reportSchemeExecute re-reads it at each use.
	 */
	public static Scheme getCurrentScheme() {
		return GameTool.getInstance().getClicker().getEventProvider().getScheme();
	}

	/**
	 * 执行
	 */
	public static void reportSchemeExecute() {

		try {
			JSONObject object = new JSONObject();
			// Only a selected scheme with a positive id is reported; otherwise nothing is sent.
			if (getCurrentScheme() != null && getCurrentScheme().schemeId > 0) {
				object.put("item_name", getCurrentScheme().displayName);
				object.put("item_id", getCurrentScheme().schemeId);
				if (getCurrentScheme().type == EventClickerProvider.MODE_RECORD && !TextUtils.isEmpty(getCurrentScheme().singleDuration)) {
					String item = getCurrentScheme().singleDuration;
					object.put("duration_text", item);
					// The prefix ends in a colon, so leaving it in would split into four parts and
					// give a duration of 0.
					if (item.contains("单次:")) {
						item = item.replace("单次:", "");
					}
					// Splits into hours, minutes and seconds with non-digits stripped, e.g.
					// 01h:02m:03s gives 1*3600 + 2*60 + 3 = 3723. Any part count other than three
					// leaves 0, and a digit run too long for int throws, which drops the event.
					String[] ss = item.split(":");
					for (int i = 0; i < ss.length; i++)
						ss[i] = ss[i].replaceAll("\\D", "");
					int duration = 0;
					if (ss.length == 3) {
						if (!TextUtils.isEmpty(ss[0]))
							duration += Integer.parseInt(ss[0]) * 60 * 60;
						if (!TextUtils.isEmpty(ss[1]))
							duration += Integer.parseInt(ss[1]) * 60;
						if (!TextUtils.isEmpty(ss[2]))
							duration += Integer.parseInt(ss[2]);
					}
					object.put("duration", duration);
				}
				if (getCurrentScheme().type == EventClickerProvider.MODE_RECORD) {
					// Record mode counts ACTION_UP events, one per finished touch, e.g. two
					// recorded down/up taps give 2; click mode counts every spot.
					int consumeCount = 0;
					for (TouchEvent touchEvent : getCurrentScheme().spots) {
						if (touchEvent.action == MotionEvent.ACTION_UP) {
							consumeCount++;
						}
					}
					object.put("points_number", consumeCount);
				} else {
					object.put("points_number", getCurrentScheme().spots.size());
				}
				object.put("element_content", DLLRes
						.getString(Res.string(getCurrentScheme().type == EventClickerProvider.MODE_CLICK ? "thee_ope_event_clicker_str_click"
								: "thee_ope_event_clicker_str_record")));
				// timeStrategy 1 means plain execute, 2 timed execute, and any other value
				// countdown execute.
				object.put("element_name", DLLRes.getString(
						getCurrentScheme().timeStrategy == 1 ? Res.string("thee_ope_event_clicker_str_execute")
								: (getCurrentScheme().timeStrategy == 2
										? Res.string("thee_ope_event_clicker_str_timed_execute")
										: Res.string("thee_ope_event_clicker_str_countdown_execute"))));
				DLLImplApk.singleton().getProvider().reportEvent("linker_scheme_execute",
						object.toString());
			}
		} catch (Exception e) {
			// Catches every exception, parse failures included, so none reaches the caller; the
			// event is then not sent.
			e.printStackTrace();
		}
	}

}
