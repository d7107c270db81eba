/*
 * SQLite access for the log table, where each row holds an auto-increment id and a Base64 text
 * form of a serialized protobuf Event. Inserts encode the event, queries decode rows back into
 * LogModel objects in id order, and deletes remove rows by id. Most methods swallow database
 * errors, so callers see empty results or no change rather than exceptions.
 */
package com.mivaria.operate.im.port.model.report.database.log;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.LogModel;
import com.mivaria.operate.support.Misc;

import java.util.ArrayList;
import java.util.List;

public class LogContact {
    public static final String TABLE_NAME = "log";

    /**
     * AUTOINCREMENT keeps ids rising, so ordering by _ID follows insertion order.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + LogColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + LogColumns.MESSAGE + " TEXT" + ")";
    public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;

    public static void insertLog(SQLiteOpenHelper helper, LogModel logModel) {
        if (helper == null) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            byte[] bytes = logModel.getEvent().toByteArray();
            // URL-safe Base64 without line breaks turns the event bytes into a single line of text
            // for the TEXT column.
            values.put(LogColumns.MESSAGE, new String(Base64.encode(bytes, Base64.URL_SAFE | Base64.NO_WRAP)));
            db.insert(TABLE_NAME, null, values);
            // Without this mark, endTransaction rolls the insert back, so any failure before it
            // leaves the table unchanged.
            db.setTransactionSuccessful();
        } catch (Throwable t) {
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Throwable t) {
            }
        }
    }

    public static long getLogCount(SQLiteOpenHelper helper) {
        if (helper == null) {
            // Returns 0 without a helper and -1 when the query fails.
            return 0L;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            String sql = "SELECT COUNT(*) FROM " + TABLE_NAME;
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            return cursor.getInt(0);
        } catch (Throwable e) {
        } finally {
            Misc.close(cursor);
        }
        return -1L;
    }

    public static List<LogModel> queryLogs(SQLiteOpenHelper helper, int firstIndex, int limit) {
        List<LogModel> list = new ArrayList<>();
        if (helper == null) {
            return list;
        }
        Cursor cursor = null;
        try {
            String limitStatement = null;
            // Builds SQLite's "offset,count" form; firstIndex 20 and limit 10 give "20,10", the
            // 21st to 30th rows by id. A negative limit leaves the query unbounded and firstIndex
            // unused.
            if (limit >= 0) {
                limitStatement = firstIndex + "," + limit;
            }
            SQLiteDatabase db = helper.getWritableDatabase();
            cursor = db.query(TABLE_NAME, null, null, null, null, null, LogColumns._ID + " asc", limitStatement);
            // A failure while decoding a row stops the loop, and the rows already parsed are still
            // returned.
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    long localID = cursor.getLong(cursor.getColumnIndex(LogColumns._ID));
                    String message = cursor.getString(cursor.getColumnIndex(LogColumns.MESSAGE));
                    PBThee.Event event = PBThee.Event.parseFrom(
                            Base64.decode(message.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
                    LogModel logModel = new LogModel(localID, event);
                    list.add(logModel);
                    cursor.moveToNext();
                }
            }
        } catch (Throwable t) {
        }
        Misc.close(cursor);
        return list;
    }

    /**
     * Deletes the row whose _ID equals messageId; nothing is removed if no row has that id.
     */
    public static void deleteLogById(SQLiteOpenHelper helper, String messageId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NAME, LogColumns._ID + "=?", new String[]{messageId});
    }

    public static void deleteLogs(SQLiteOpenHelper helper, List<LogModel> list) {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            // deleteLogById asks the same helper for its database, and SQLiteOpenHelper hands back
            // the already-open instance, so each delete joins this transaction and all of them
            // commit together.
            db.beginTransaction();
            for (int i = 0; i < list.size(); i++) {
                deleteLogById(helper, String.valueOf(list.get(i).getId()));
            }
            db.setTransactionSuccessful();
        } catch (Throwable t) {
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Throwable t) {
            }
        }
    }

    public static void clearLogs(SQLiteOpenHelper helper) {
        if (helper == null) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            // A null where clause deletes every row.
            db.delete(TABLE_NAME, null, null);
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            // ignore
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Throwable t) {
                // ignore
            }
        }
    }
}
