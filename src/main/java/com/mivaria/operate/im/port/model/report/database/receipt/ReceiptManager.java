/*
 * Wraps a single helper and forwards each call to the receipt table methods, adding guards first:
 * a null model is not saved, an empty or null id is not deleted, and a null or empty list is not
 * passed on.
 */
package com.mivaria.operate.im.port.model.report.database.receipt;

import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.mivaria.operate.im.port.bean.ReceiptModel;

import java.util.List;

/**
 * 消息送达回执数据库操作
 *
 *
 */

public class ReceiptManager {

    public final SQLiteOpenHelper helper;

    public ReceiptManager(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public void save(ReceiptModel log) {
        if (log == null) return;
        ReceiptContact.insert(helper, log);
    }

    /**
     * index is a row offset, not an id; a negative limit returns all rows.
     */
    public List<ReceiptModel> query(int index, int limit) {
        return ReceiptContact.query(helper, index, limit);
    }

    public void deleteById(String id) {
        if (TextUtils.isEmpty(id)) return;
        ReceiptContact.deleteById(helper, id);
    }

    public void deleteList(List<ReceiptModel> logs) {
        if (logs == null || logs.size() == 0) return;
        ReceiptContact.deleteList(helper, logs);
    }

    /**
     * Passes on the table's result: 0 when the helper is null, -1 when the query fails.
     */
    public long count() {
        return ReceiptContact.count(helper);
    }

}
