/*
 * Holds the scheme being recorded or played, plus a cached content size. resetScheme prepares a
 * session by replacing touchEvents and creating a Scheme from config only when none exists or the
 * caller forces it. It reads the screen size once. loadScheme and selectScheme swap in a scheme
 * from the stored ClickerConfig by id, updateScheme builds one from JSON, and clearScheme drops
 * it. getEvents and getTouchEvents both return the scheme's spots list, not touchEvents.
 */
package com.mivaria.operate.impl.clicker;

import android.util.Pair;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventClickerProvider {
    public static final int TYPE_CLICK = 1;
    public static final int TYPE_DRAG = 2;
    public static final int TYPE_SWIPE = 3;
    public static int MODE_CLICK = 1;
    public static int MODE_RECORD = 2;
    public Scheme scheme;
    public List<TouchEvent> touchEvents;
    public int screenWidth;
    public int screenHeight;

    public EventClickerProvider() {
        touchEvents = new ArrayList<>();
    }

    /**
     * listen true always builds a new Scheme of the given type; listen false keeps an existing
     * one, which enterPreview depends on. For example, a parsed preview scheme plus listen false
     * survives the reset.
     */
    public void resetScheme(int type, boolean listen) {
        if (touchEvents != null && touchEvents.size() > 0) {
            touchEvents.clear();
        }

        this.touchEvents = new ArrayList<>();
        if (this.scheme == null || listen) {
            this.scheme = new Scheme();
            this.scheme.initFromConfig(type);
        }

        // The size is read only while screenWidth is unset, so later resets reuse the first
        // content size. Both halves of the Pair are cast to Integer.
        if (this.screenWidth <= 0) {
            Pair contentSize = DLLImplApk.singleton().getProvider().getContentSize();
            this.screenWidth = (Integer) contentSize.first;
            this.screenHeight = (Integer) contentSize.second;
        }
    }

    /**
     * There is no break in this loop, so with duplicate ids the last match wins, and no match
     * leaves the scheme unchanged. The config's own Scheme object is assigned, so edits to its
     * spots also change the stored config.
     */
    public void loadScheme(int schemeId) {
        if (schemeId == -1) return;
        for (Scheme item : GameTool.getInstance().getProvider().getConf().clickerConfig.schemes) {
            if (schemeId == item.schemeId) {
                setScheme(item);
            }
        }
    }

    public List<TouchEvent> getTouchEvents() {
        return this.scheme.spots;
    }

    public Scheme getScheme() {
        return scheme;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void clearScheme() {
        this.scheme = null;
    }

    public List<TouchEvent> getEvents() {
        return this.scheme.spots;
    }

    public void setScheme(Scheme scheme) {
        this.scheme = scheme;
    }

    /**
     * The old scheme is replaced only after the JSON parses; a parse failure keeps it and is
     * logged.
     */
    public void updateScheme(String json) {
        try {
            JSONObject schemeJson = new JSONObject(json);
            this.scheme = new Scheme();
            this.scheme.parseObject(schemeJson);
        } catch (JSONException e) {
            AlLog.e(e, "this is a clicker updateScheme exception: %s", e.getMessage());
        }
    }

    /**
     * Same lookup as loadScheme: -1 keeps the current scheme, and otherwise the last config scheme
     * with a matching id is set by reference.
     */
    public void selectScheme(int mode) {
        if (mode == -1) return;
        for (Scheme item : GameTool.getInstance().getProvider().getConf().clickerConfig.schemes) {
            if (mode == item.schemeId) {
                setScheme(item);
            }
        }
    }
}
