/*
 * Builds tracking events for the dynamic-library stages. Its put returns DLLTrack, so factories
 * and callers can chain calls and end with reportResult, which adds the AlResult and commits. Each
 * factory fixes the event id and one key field.
 */
package com.mivaria.operate.dll;

import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.track.TrackEvent;

/**
 * 动态库各阶段（检查版本、下载、调用接口）的统计事件，经 Tracker 的提交器发出。
 */
class DLLTrack extends TrackEvent {

    public static final String EVENT_CHECK_VERSION = "dll_check_version";
    public static final String EVENT_DOWNLOAD_APK = "dll_download_apk";
    public static final String EVENT_INVOKE_API = "dll_invoke_api";

    public DLLTrack(String eventId) {
        super(eventId);
    }

    public static DLLTrack forCheckVersion(String version) {
        return new DLLTrack(EVENT_CHECK_VERSION).put("version", version);
    }

    public static DLLTrack forDownloadApk(String version) {
        return new DLLTrack(EVENT_DOWNLOAD_APK).put("version", version);
    }

    public static DLLTrack forInvokeApi(String trackId) {
        return new DLLTrack(EVENT_INVOKE_API).put("track_id", trackId);
    }

    @Override
    public DLLTrack put(String key, Object value) {
        super.put(key, value);
        return this;
    }

    public DLLTrack withDescriptor(Descriptor descriptor) {
        // Stores the Property value when the descriptor provides one; otherwise the descriptor
        // object itself is stored.
        if (descriptor instanceof TrackEvent.Property) {
            put("descriptor", ((TrackEvent.Property) descriptor).value());
        } else {
            put("descriptor", descriptor);
        }
        return this;
    }

    /**
     * 带上结果并提交
     */
    public void reportResult(AlResult<?> result) {
        // The result is added before commit so that it becomes part of the submitted event.
        put(result);
        commit();
    }
}
