/*
 * Keeps a static registry of TrackEvents keyed by event id, plus the global Committer that
 * TrackEvent.commit falls back to. make always creates a new event and replaces any stored one.
 * opt returns the stored event or makes one. take removes and returns the stored event, or gives
 * an unregistered new one when none exists.
 */
package com.mivaria.operate.support.track;

import java.util.HashMap;
import java.util.Map;

/**
 * 通用行为追踪器
 *
 */
public class Tracker {

    public static final Map<String, TrackEvent> events = new HashMap<>();

    public static TrackEvent.Committer committer;

    /**
     * 创建一个事件
     *
     * @param eventId eventId
     * @return TrackEvent
     */
    public static TrackEvent make(String eventId) {
        TrackEvent trackEvent = new TrackEvent(eventId);
        events.put(eventId, trackEvent);
        return trackEvent;
    }

    /**
     * 可选的事件。如果保存中的map中已存在该事件，则使用，否则给它构建一个新的TrackEvent。
     *
     * @param eventId eventId
     * @return TrackEvent
     */
    public static TrackEvent opt(String eventId) {
        if (events.containsKey(eventId)) {
            return events.get(eventId);
        }
        events.put(eventId, new TrackEvent(eventId));
        return make(eventId);
    }

    /**
     * 设置全局的提交器
     *
     * @param committer Committer
     */
    public static void setCommitter(TrackEvent.Committer committer) {
        Tracker.committer = committer;
    }

    /**
     * 获取track事件
     *
     * @param eventId eventId
     * @return TrackEvent
     */
    public static TrackEvent take(String eventId) {
        if (events.containsKey(eventId)) {
            return events.remove(eventId);
        }
        // The fresh event is not stored, so a later take for the same id returns another new one.
        return new TrackEvent(eventId);
    }
}
