/*
 * Sends named behaviour events, one method per screen action. Each method builds an event with
 * Tracker.make, puts properties on it and commits it. Most property values come from the static
 * EventAttribute fields, read when the method runs, so a screen has to set them first; a value it
 * never resets is sent again as it stands. The key constants keep one property name the same
 * across event groups. adEvent and exitEvent return an event that is not yet committed, so callers
 * can add properties before they commit.
 */
package com.mivaria.operate.report;

import android.text.TextUtils;

import com.mivaria.operate.report.EventId.EventAttribute;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.track.TrackEvent;
import com.mivaria.operate.support.track.Tracker;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Behaviour events of the operate screens. Every report is a {@link TrackEvent} committed through
 * {@link Tracker}, so it goes out with the committer that Initializer.setupTracker installs (and
 * is dropped while none is installed, as any TrackEvent is). The screens set the
 * {@link EventAttribute} fields right before they call, and the report reads them at that moment.
 */
public class EventReport {

    /**
     * These property names are shared by several event groups, so editing one renames that
     * property in every event that uses the constant.
     */
    public static final String referrerKey = "referrer";
    public static final String elementNameKey = "element_name";
    public static final String elementContentKey = "element_content";
    public static final String itemTypeKey = "item_type";
    public static final String itemNameKey = "item_name";
    public static final String itemIdKey = "item_id";

    /**
     * A plain event with no properties.
     */
    public static void reportEvent(String eventId) {
        // Unlike reportEventWithData, this method does not filter out an empty id; the id goes
        // straight to Tracker.make.
        Tracker.make(eventId).commit();
    }

    /**
     * Each key of the JSON object text becomes one property. Text that is empty or not a JSON
     * object is sent as a single "data" property.
     */
    public static void reportEventWithData(String eventId, String data) {
        // A null or empty id sends nothing at all, and the data is dropped too.
        if (TextUtils.isEmpty(eventId)) {
            return;
        }
        TrackEvent event = Tracker.make(eventId);
        // Null or empty data still commits the event, with no properties on it.
        if (!TextUtils.isEmpty(data)) {
            try {
                // Parsing finishes before any put, so the catch never meets an event that already
                // holds some keys. Text that is a JSON array, such as [1,2], or plain text throws
                // here and ends up in the catch.
                JSONObject json = new JSONObject(data);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // opt hands over the parsed value, so numbers keep their type and nested
                    // objects stay JSON values. For example, {"level":3,"tag":"a"} becomes two
                    // properties, level=3 and tag="a".
                    event.put(key, json.opt(key));
                }
            } catch (JSONException e) {
                AlLog.w("event %s carries no JSON object: %s", eventId, data);
                // The whole raw text goes under the single "data" key.
                event.put("data", data);
            }
        }
        // Once the id is non-empty, the event is committed on every path: with JSON keys, with
        // "data", or empty.
        event.commit();
    }

    // ---------------------------------------------------------------- login

    public static void reportLoginSuccess() {
        // Both values are read from EventAttribute at call time, so the login flow must set
        // loginReferrer and loginType before it calls this.
        Tracker.make(EventId.loginSuccess)
                .put(referrerKey, EventAttribute.loginReferrer)
                .put("login_type", EventAttribute.loginType)
                .commit();
    }

    /**
     * Sends the current referrer and the pending one side by side.
     */
    public static void reportLoginAccount() {
        Tracker.make(EventId.loginAccount)
                .put(referrerKey, EventAttribute.loginReferrer)
                .put("pending_referrer", EventAttribute.pendingLoginReferrer)
                .commit();
    }

    public static void reportLoginPopupClick() {
        Tracker.make(EventId.loginPopupClick)
                .put(elementNameKey, EventAttribute.loginPopupElementName)
                .put(referrerKey, EventAttribute.loginReferrer)
                .commit();
    }

    public static void reportAccountPopupClick() {
        // The shared "referrer" key is filled from pendingAccountReferrer here, not from
        // loginReferrer, so the same property name carries a different field in this event.
        Tracker.make(EventId.accountPopupClick)
                .put(elementNameKey, EventAttribute.accountPopupElementName)
                .put("action_name", EventAttribute.actionName)
                .put("scene_name", EventAttribute.sceneName)
                .put(referrerKey, EventAttribute.pendingAccountReferrer)
                .put("create_referrer", EventAttribute.accountCreateReferrer)
                .commit();
    }

    public static void reportStreamerClick() {
        // This is the only login-group event without a referrer property.
        Tracker.make(EventId.accountStreamerClick)
                .put("module", EventAttribute.module)
                .put("login_type", EventAttribute.loginType)
                .put("action", EventAttribute.action)
                .commit();
    }

    public static void reportPolicyPopupClick() {
        Tracker.make(EventId.policyPopupClick)
                .put(elementNameKey, EventAttribute.policyElementName)
                .put(referrerKey, EventAttribute.policyReferrer)
                .commit();
    }

    /**
     * The element name comes in as an argument instead of from EventAttribute.
     */
    public static void reportPolicyUpdateClick(String elementName) {
        Tracker.make(EventId.policyUpdateClick)
                .put(elementNameKey, elementName)
                .commit();
    }

    /**
     * The referrer is passed in by the caller, not read from EventAttribute.
     */
    public static void reportRealnameSuccess(String referrer) {
        Tracker.make(EventId.realnameSuccess)
                .put(referrerKey, referrer)
                .commit();
    }

    // ---------------------------------------------------------------- startup ads

    /**
     * @param target true for the popup shown after login, false for the start-up ad
     */
    public static void reportAdExposure(boolean target) {
        // target picks only the event id, and both ids get the same four ad properties. For
        // example, reportAdExposure(true) sends targetAdExposure and reportAdExposure(false) sends
        // adExposure.
        adEvent(target ? EventId.targetAdExposure : EventId.adExposure).commit();
    }

    public static void reportAdClick(boolean target) {
        adEvent(target ? EventId.targetAdClick : EventId.adClick).commit();
    }

    /**
     * The event is returned without commit, so a caller that skips commit sends nothing.
     */
    public static TrackEvent adEvent(String eventId) {
        return Tracker.make(eventId)
                .put(itemIdKey, EventAttribute.adItemId)
                .put(itemNameKey, EventAttribute.adItemName)
                .put(itemTypeKey, EventAttribute.adItemType)
                .put("things_type", EventAttribute.adThingsType);
    }

    // ---------------------------------------------------------------- floating ball

    public static void reportBallExposure() {
        // The exposure and the open events read the same ballElementContent field, so both carry
        // whatever content was set last.
        Tracker.make(EventId.ballExposure)
                .put(elementContentKey, EventAttribute.ballElementContent)
                .commit();
    }

    public static void reportBallOpen() {
        Tracker.make(EventId.ballOpen)
                .put(elementContentKey, EventAttribute.ballElementContent)
                .commit();
    }

    // ---------------------------------------------------------------- coupon

    public static void reportCouponExposure() {
        // The click event below repeats these two coupon properties and adds the button type and
        // sdk_inner.
        Tracker.make(EventId.couponExposure)
                .put("coupon_ids", EventAttribute.couponIds)
                .put("coupon_num", EventAttribute.couponNum)
                .commit();
    }

    public static void reportCouponClick() {
        Tracker.make(EventId.couponClick)
                .put("coupon_ids", EventAttribute.couponIds)
                .put("coupon_num", EventAttribute.couponNum)
                .put("button_type", EventAttribute.couponButtonType)
                .put("sdk_inner", EventAttribute.couponPopSdkInner)
                .commit();
    }

    // ---------------------------------------------------------------- vending app download

    public static void reportDownloadPopupExposure() {
        // All three download events carry referrer and "from"; only the click adds the element
        // name.
        Tracker.make(EventId.downloadPopupExposure)
                .put(referrerKey, EventAttribute.downloadReferrer)
                .put("from", EventAttribute.vendingDownloadFrom)
                .commit();
    }

    public static void reportDownloadPopupClick() {
        Tracker.make(EventId.downloadPopupClick)
                .put(elementNameKey, EventAttribute.downloadElementName)
                .put(referrerKey, EventAttribute.downloadReferrer)
                .put("from", EventAttribute.vendingDownloadFrom)
                .commit();
    }

    public static void reportDownloadSuccess() {
        Tracker.make(EventId.downloadSuccess)
                .put(referrerKey, EventAttribute.downloadReferrer)
                .put("from", EventAttribute.vendingDownloadFrom)
                .commit();
    }

    // ---------------------------------------------------------------- exit popup

    public static void reportExitDialogExposure() {
        // The exposure carries only the id and title that exitEvent puts.
        exitEvent(EventId.exitDialogExposure).commit();
    }

    public static void reportExitDialogClick() {
        // The click adds three properties on top of the popup id and title from exitEvent.
        exitEvent(EventId.exitDialogClick)
                .put("click_area", EventAttribute.exitPopClickArea)
                .put("result", EventAttribute.exitPopResult)
                .put(elementContentKey, EventAttribute.exitElementContent)
                .commit();
    }

    /**
     * This works like adEvent: the caller adds any extra properties and must commit.
     */
    public static TrackEvent exitEvent(String eventId) {
        return Tracker.make(eventId)
                .put(itemIdKey, EventAttribute.exitPopId)
                .put(itemNameKey, EventAttribute.exitPopTitle);
    }

    // ---------------------------------------------------------------- game update

    public static void reportGameUpdateExposure() {
        // Both game update events use minetabReferrer as their referrer.
        Tracker.make(EventId.gameUpdateExposure)
                .put(referrerKey, EventAttribute.minetabReferrer)
                .put(itemTypeKey, EventAttribute.gameUpdateItemType)
                .commit();
    }

    public static void reportGameUpdateClick() {
        Tracker.make(EventId.gameUpdateClick)
                .put(referrerKey, EventAttribute.minetabReferrer)
                .put(itemTypeKey, EventAttribute.gameUpdateItemType)
                .put(elementNameKey, EventAttribute.gameUpdateElementName)
                .commit();
    }

    // ---------------------------------------------------------------- maintenance

    public static void reportWeihuExposure() {
        // The maintenance exposure carries an item name and type, and no referrer.
        Tracker.make(EventId.weihuExposure)
                .put(itemNameKey, EventAttribute.weihuItemName)
                .put(itemTypeKey, EventAttribute.weihuItemType)
                .commit();
    }
}
