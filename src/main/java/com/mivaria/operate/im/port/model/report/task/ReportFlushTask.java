/*
 * Moves events from the in-memory pending queue into the database. On the calling thread, it
 * copies the shared pending list and clears it. A second runnable on the executor then checks the
 * total number of stored rows against the local storage limit, empties the log table if that limit
 * is exceeded, and saves each event by type. The saving runs under the DBManager class lock, which
 * the upload tasks also hold while they read and delete batches.
 */
package com.mivaria.operate.im.port.model.report.task;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.bean.LogModel;
import com.mivaria.operate.im.port.bean.ReceiptModel;
import com.mivaria.operate.im.port.model.report.ReportInstance;
import com.mivaria.operate.im.port.model.report.database.DBManager;
import com.mivaria.operate.im.port.model.report.database.log.LogManager;
import com.mivaria.operate.im.port.model.report.database.receipt.ReceiptManager;
import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地存储队列中的事件
 *
 *
 */

public class ReportFlushTask implements Runnable {

    @Override
    public void run() {
        // The copy lets the shared list be emptied at once while saving happens later on another
        // thread.
        final List<PBThee.Event> pendingEvent = ReportInstance.getInstance().getPendingEvents();
        List<PBThee.Event> events = new ArrayList<>(pendingEvent);
        pendingEvent.clear();

        // 另开线程存储数据库信息
        ReportInstance.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // 获取日志和消息送达回执等配置
                Config config = ReportInstance.getInstance().getConfig();
                // 初始化消息和日志数据库操作
                ReceiptManager receiptDBManager = DBManager.getInstance().getReceiptManager();
                LogManager logDBManager = DBManager.getInstance().getLogManager();
                // 查询当前数据库消息总量，判断是否需要清空
                long count = receiptDBManager.count() + logDBManager.getCount();

                synchronized (DBManager.class) {
                    // 如果超出最大存储上限，即删除日志数据
                    if (count > config.getReportLocalStorageNum()) {
                        // clear current
                        logDBManager.clear();
                        long count2 = receiptDBManager.count() + logDBManager.getCount();
                        if (count2 > config.getReportLocalStorageNum()) {
                            AlLog.d("clear=%d", count2);
                            logDBManager.clear();
                        }
                    }
                    AlLog.d("flush=%d", events.size());
                    // 存储队列中事件
                    for (PBThee.Event event : events) {
                        // Each event is saved to the table for its type; events of other types are
                        // not stored.
                        switch (event.getType()) {
                            case MESSAGE_RECEIPT: {
                                ReceiptModel logModel = new ReceiptModel();
                                logModel.setEvent(event);
                                receiptDBManager.save(logModel);
                                break;
                            }
                            case RUNTIME_LOG: {
                                LogModel receiptModel = new LogModel();
                                receiptModel.setEvent(event);
                                logDBManager.insert(receiptModel);
                                break;
                            }
                        }
                    }
                    // Clearing the local copy after the loop releases the events once they are
                    // saved.
                    events.clear();
                }
            }
        });
    }

}
