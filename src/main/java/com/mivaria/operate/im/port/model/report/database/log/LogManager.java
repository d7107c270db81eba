/*
 * Thin wrapper binding a SQLiteOpenHelper to the static LogContact operations, adding guards for
 * null or empty arguments.
 */
package com.mivaria.operate.im.port.model.report.database.log;

import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.mivaria.operate.im.port.bean.LogModel;

import java.util.List;

public class LogManager {

    public final SQLiteOpenHelper helper;

    public LogManager(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public void insert(LogModel logModel) {
        // A null model is ignored instead of reaching the insert.
        if (logModel == null) {
            return;
        }
        LogContact.insertLog(helper, logModel);
    }

    public long getCount() {
        return LogContact.getLogCount(helper);
    }

    public List<LogModel> query(int firstIndex, int limit) {
        return LogContact.queryLogs(helper, firstIndex, limit);
    }

    public void deleteLogById(String messageId) {
        // Null or empty ids are skipped before any database access.
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        LogContact.deleteLogById(helper, messageId);
    }

    public void deleteLogs(List<LogModel> list) {
        // A null or empty list returns before a write transaction is opened.
        if (list == null || list.size() == 0) {
            return;
        }
        LogContact.deleteLogs(helper, list);
    }

    public void clear() {
        LogContact.clearLogs(helper);
    }
}
