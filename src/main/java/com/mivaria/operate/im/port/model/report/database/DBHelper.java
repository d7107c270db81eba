package com.mivaria.operate.im.port.model.report.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivaria.operate.im.port.model.report.database.log.LogContact;
import com.mivaria.operate.im.port.model.report.database.receipt.ReceiptContact;

/**
 * The report database: the log table and the receipt table, both holding Base64 encoded events.
 */
public class DBHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "thee_im_report.db";
    /**
     * Raising this runs onUpgrade on existing installs, which drops every buffered row.
     */
    public static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only for a new database. A table added later needs a version raise to
        // appear on existing installs.
        db.execSQL(LogContact.CREATE_TABLE_SQL);
        db.execSQL(ReceiptContact.CREATE_TABLE_SQL);
    }

    /**
     * The rows are only a buffer for uploads, so an upgrade starts with empty tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The tables are dropped first so that onCreate builds them with the current schema.
        db.execSQL(LogContact.DROP_TABLE_SQL);
        db.execSQL(ReceiptContact.DROP_TABLE_SQL);
        onCreate(db);
    }
}
