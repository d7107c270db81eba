package com.mivaria.operate.report;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.track.TrackEvent;
import com.mivaria.operate.support.track.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An exception report: what the SDK was doing (action), with what (params, intent, entry) and how
 * it failed (status code, error response, throwable). Built with chained setters and sent once with
 * {@link #send()}, which commits it as the {@link EventId#exception} event through {@link Tracker},
 * the same path every behaviour event takes. Fields never set are left out.
 */
public class OpeExpReport {

    public String action;
    public String params;
    /**
     * Integer rather than int, so an unset status is left out instead of being sent as 0.
     */
    public Integer statusCode;
    public String errorResponse;
    public String intent;
    public String error;
    public String entry;
    public final Map<String, Object> entries = new LinkedHashMap<>();

    public OpeExpReport setAction(String action) {
        this.action = action;
        return this;
    }

    /**
     * The request parameters, sent as one JSON object text.
     */
    public OpeExpReport setParams(Map<String, ?> params) {
        // A null map leaves params unset. A Map argument picks this overload, not
        // setParams(Object).
        this.params = params == null ? null : new JSONObject(params).toString();
        return this;
    }

    public OpeExpReport setParams(Object params) {
        // A null argument here stores the text "null", unlike the Map overload.
        this.params = String.valueOf(params);
        return this;
    }

    public OpeExpReport setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public OpeExpReport setErrorResponse(String errorResponse) {
        this.errorResponse = errorResponse;
        return this;
    }

    /**
     * The intent's URI form plus the names (not the values) of its extras, which may carry tokens.
     */
    public OpeExpReport setIntent(Intent intent) {
        if (intent == null) {
            // A null intent is recorded as the text "null" rather than left out.
            this.intent = "null";
            return this;
        }
        Bundle extras = intent.getExtras();
        // A copy is stripped so the caller's intent keeps its extras. Only the extras' key names
        // follow the URI.
        this.intent = new Intent(intent).replaceExtras((Bundle) null).toUri(0)
                + (extras == null ? "" : " extras=" + extras.keySet());
        return this;
    }

    public OpeExpReport setError(Throwable error) {
        // The full stack trace text is stored, not just the message.
        this.error = error == null ? null : Log.getStackTraceString(error);
        return this;
    }

    /**
     * The screen the failure happened on.
     */
    public OpeExpReport setEntry(String entry) {
        this.entry = entry;
        return this;
    }

    public OpeExpReport setActivity(Activity activity) {
        return setEntry(activity == null ? null : activity.getClass().getSimpleName());
    }

    public OpeExpReport putEntry(String key, Object value) {
        entries.put(key, value);
        return this;
    }

    public TrackEvent toEvent() {
        TrackEvent event = Tracker.make(EventId.exception);
        putIfSet(event, "action", action);
        putIfSet(event, "params", params);
        putIfSet(event, "status_code", statusCode);
        putIfSet(event, "error_response", errorResponse);
        putIfSet(event, "intent", intent);
        putIfSet(event, "error", error);
        putIfSet(event, "entry", entry);
        // Extra entries follow the fixed fields in insertion order. Unlike the fixed fields, null
        // values are put too.
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            event.put(e.getKey(), e.getValue());
        }
        return event;
    }

    public void send() {
        // The log line is written before the commit, so it appears even if the commit fails.
        AlLog.w("[Exception] %s: status %s, %s", action, statusCode, errorResponse);
        toEvent().commit();
    }

    private static void putIfSet(TrackEvent event, String key, Object value) {
        if (value != null) {
            event.put(key, value);
        }
    }
}
