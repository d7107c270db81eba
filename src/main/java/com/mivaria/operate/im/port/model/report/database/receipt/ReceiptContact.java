/*
 * Keeps message delivery receipts in a local SQLite table, one row per event, stored as Base64
 * text under an autoincrement id. insert, query, count and the delete methods each take the
 * caller's helper and open the database themselves, so no connection is held between calls. Rows
 * come back oldest first by id, and callers delete them by that same id once they have been read.
 * Most failures, such as a null helper or a bad row, are caught inside, so callers get an empty or
 * partial result instead of an exception.
 */
package com.mivaria.operate.im.port.model.report.database.receipt;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Base64;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.ReceiptModel;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Misc;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息送达回执表
 *
 *
 */

public class ReceiptContact {
    //消息送达回执数据表名。
    public static final String TABLE_NAME = "receipt";

    //建表SQL
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + ReceiptColumns.MESSAGE + " TEXT" + ")";

    //删表SQL
    public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Stores the event as URL-safe, unwrapped Base64 text, and query decodes with the same flags,
     * so both must change together. Any error, including a null model, is swallowed and no row is
     * written.
     */
    public static void insert(SQLiteOpenHelper helper, ReceiptModel model) {
        if (helper == null) return;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();

            ContentValues values = new ContentValues();

            byte[] bytes = model.getEvent().toByteArray();
            values.put(ReceiptColumns.MESSAGE, new String(Base64.encode(bytes, Base64.URL_SAFE | Base64.NO_WRAP)));

            long rowId = db.insert(TABLE_NAME, null, values);
            // db.insert returns -1 when the row cannot be written, so a logged rowId of -1 means
            // the insert failed without throwing.
            AlLog.v("insert log item in db: %s, %s", model.getId(), rowId);

            // Without this mark, endTransaction in the finally block rolls the insert back.
            db.setTransactionSuccessful();
        } catch (Throwable tr) {
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Throwable tr) {
            }
        }
    }

    /**
     * Returns 0 when there is no helper, -1 when the query fails, and otherwise the row count read
     * as an int.
     */
    public static long count(SQLiteOpenHelper helper) {
        if (helper == null) return 0L;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
            cursor.moveToFirst();
            return cursor.getInt(0);
        } catch (Throwable e) {
        } finally {
            Misc.close(cursor);
        }
        return -1;
    }

    /**
     * offset and limit become SQLite's "LIMIT offset,count" form, so offset 0 and limit 5 gives
     * "0,5", the five lowest ids; a negative limit passes no limit and returns every row.
     */
    public static List<ReceiptModel> query(SQLiteOpenHelper helper, int offset, int limit) {
        List<ReceiptModel> models = new ArrayList<>();
        if (helper == null) return models;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            String limitStr = null;
            if (limit >= 0) limitStr = offset + "," + limit;

            cursor = db.query(
                    TABLE_NAME, null, null, null, null, null, "_id asc", limitStr);

            final int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    // Column indexes are looked up on each row; the table has only _id and
                    // message, and a null column list selects both.
                    long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                    String msg = cursor.getString(cursor.getColumnIndex(ReceiptColumns.MESSAGE));
                    // Decoding must use the same Base64 flags as insert; if one row fails to
                    // decode, the catch ends the loop and the rows parsed before it are still
                    // returned.
                    PBThee.Event event = PBThee.Event.parseFrom(Base64.decode(msg.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
                    ReceiptModel model = new ReceiptModel(id, event);
                    models.add(model);
                    cursor.moveToNext();
                }
            }
        } catch (Throwable e) {
        } finally {
            Misc.close(cursor);
        }
        return models;
    }

    /**
     * Has no null checks or catch, so a null helper or a database error reaches the caller; the id
     * is bound as a string argument and matched against _id.
     */
    public static void deleteById(SQLiteOpenHelper helper, String id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NAME, BaseColumns._ID + "=?", new String[]{id});
    }

    /**
     * Every delete runs inside one transaction, and any error skips setTransactionSuccessful, so
     * endTransaction rolls the whole batch back; a null helper or list is caught the same way.
     */
    public static void deleteList(SQLiteOpenHelper helper, List<ReceiptModel> models) {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
            for (int i = 0; i < models.size(); i++) {
                deleteById(helper, String.valueOf(models.get(i).getId()));
            }
            db.setTransactionSuccessful();
        } catch (Throwable tr) {
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Throwable tr) {
            }
        }
    }

    /**
     * Removes every row in one delete call; a null helper returns at once and errors are
     * swallowed.
     */
    public static void clear(SQLiteOpenHelper helper) {
        if (helper == null) return;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.delete(TABLE_NAME, null, null);
            db.setTransactionSuccessful();
        } catch (Throwable e) {
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Throwable tr) {
            }
        }
    }
}
