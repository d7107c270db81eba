/*
 * Helpers for the report pipeline: stripping named fields from a copy of a protobuf Message,
 * clearing models whose ids were queued, and gzip-compressing bytes in memory.
 */
package com.mivaria.operate.im.port.model.report;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.BaseModel;
import com.mivaria.operate.support.Misc;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class ReportHelper {

    /**
     * Only id, time, from, to, type and body are recognized, and other names in the set are
     * ignored; the input message is left unchanged because clearing happens on a builder copy.
     */
    public static PBThee.Message excludeFields(PBThee.Message message, Set<String> excludeFields) {
        if (excludeFields == null || excludeFields.isEmpty()) {
            return message;
        }
        PBThee.Message.Builder builder = message.toBuilder();
        if (containsField(excludeFields, "id")) {
            builder.clearId();
        }
        if (containsField(excludeFields, "time")) {
            builder.clearTime();
        }
        if (containsField(excludeFields, "from")) {
            builder.clearFrom();
        }
        if (containsField(excludeFields, "to")) {
            builder.clearTo();
        }
        if (containsField(excludeFields, "type")) {
            builder.clearType();
        }
        if (containsField(excludeFields, "body")) {
            builder.clearBody();
        }
        return builder.build();
    }

    /**
     * Case-sensitive linear scan using equals on each element.
     */
    public static boolean containsField(Set<String> excludeFields, String field) {
        if (excludeFields == null || excludeFields.isEmpty()) {
            return false;
        }
        for (String f : excludeFields) {
            if (field.equals(f)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears a model only when it still holds an event and its id is in enqueuedIds; all others
     * are left as they are.
     */
    public static void clearModels(List<? extends BaseModel> events, HashSet<Long> enqueuedIds) {
        for (BaseModel event : events) {
            if (event.getEvent() != null && enqueuedIds.contains(event.getId())) {
                event.clear();
            }
        }
    }

    public static byte[] gzip(byte[] content) {
        // Stays empty if compression throws, so callers get a zero-length array instead of an
        // exception.
        byte[] returnContent = new byte[0];
        GZIPOutputStream zipOutputStream = null;
        try {
            // gzip压缩
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            zipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            zipOutputStream.write(content);
            // finish writes the gzip trailer before the buffer is read; without it the output
            // would be incomplete.
            zipOutputStream.finish();
            returnContent = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
        } finally {
            Misc.close(zipOutputStream);
        }
        return returnContent;
    }

}
