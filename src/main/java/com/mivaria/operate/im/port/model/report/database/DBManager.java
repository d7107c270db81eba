/*
 * Lazy singleton that owns the log and receipt managers; both stay null until init builds them
 * over one shared DBHelper.
 */
package com.mivaria.operate.im.port.model.report.database;

import android.content.Context;

import com.mivaria.operate.im.port.model.report.database.log.LogManager;
import com.mivaria.operate.im.port.model.report.database.receipt.ReceiptManager;

public class DBManager {

    public static volatile DBManager instance;

    public static DBManager getInstance() {
        // Creation is guarded by the DBHelper class lock.
        synchronized (DBHelper.class) {
            if (instance == null) {
                instance = new DBManager();
            }
        }
        return instance;
    }

    public LogManager logManager;
    public ReceiptManager receiptManager;

    public LogManager getLogManager() {
        return logManager;
    }

    public ReceiptManager getReceiptManager() {
        return receiptManager;
    }

    /**
     * Calling init again replaces both managers with new ones built on a new helper.
     */
    public void init(Context context) {
        DBHelper helper = new DBHelper(context);
        logManager = new LogManager(helper);
        receiptManager = new ReceiptManager(helper);
    }
}
