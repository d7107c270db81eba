/*
 * Runs a single upload round: it checks the network and reporting flags, then under the DBManager
 * lock reads one batch shaped by which kinds are enabled. It deletes that batch from the database
 * and queues it as a ReportEventTask inside a ReportSyncTask. Unlike the forced upload, it sends
 * one batch and does not reschedule itself. Errors are swallowed.
 */
package com.mivaria.operate.im.port.model.report.task;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.bean.LogModel;
import com.mivaria.operate.im.port.bean.ReceiptModel;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.report.ReportInstance;
import com.mivaria.operate.im.port.model.report.database.DBManager;
import com.mivaria.operate.im.port.model.report.database.log.LogManager;
import com.mivaria.operate.im.port.model.report.database.receipt.ReceiptManager;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 分次进行日志和消息回执的上传任务
 *
 *
 */

public class ReportUploadTask implements Runnable {

    public final Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!AlChecker.isNetworkValid()) return;

                Config config = ReportInstance.getInstance().getConfig();
                if (!config.isLogEnabled() && !config.isReceiptEnabled()) return;

                final int reportLimit = config.getReportLimit();

                ReceiptManager receiptDBManager = DBManager.getInstance().getReceiptManager();
                LogManager logDBManager = DBManager.getInstance().getLogManager();

                // They start empty, so the kind that is not read stays empty and its delete call
                // below does nothing.
                List<ReceiptModel> rm = new ArrayList<>();
                List<LogModel> lm = new ArrayList<>();

                synchronized (DBManager.class) {
                    AlLog.d("current= %d", receiptDBManager.count() + logDBManager.getCount());

                    // With a limit of 100: receipts only takes up to 100 receipts, logs only takes
                    // up to 100 logs, and both take up to 50 receipts plus enough logs to reach
                    // 100.
                    if (config.isReceiptEnabled() && !config.isLogEnabled()) {
                        rm = receiptDBManager.query(0, reportLimit);
                    } else if (!config.isReceiptEnabled() && config.isLogEnabled()) {
                        lm = logDBManager.query(0, reportLimit);
                    } else {
                        rm = receiptDBManager.query(0, reportLimit / 2);
                        lm = logDBManager.query(0, reportLimit - rm.size());
                    }
                    // The rows are deleted inside the lock before the upload, so a flush or forced
                    // upload cannot read them again.
                    logDBManager.deleteLogs(lm);
                    receiptDBManager.deleteList(rm);

                    AlLog.d("remaining= %d, limit: %d, upload= %d", receiptDBManager.count() + logDBManager.getCount(), reportLimit, rm.size() + lm.size());

                }

                // report
                if (lm.size() == 0 && rm.size() == 0) return;

                ReportSyncTask task = new ReportSyncTask();
                List<PBThee.Event> events = new ArrayList<>();
                // Logs come before receipts in the request.
                for (LogModel m : lm) {
                    events.add(m.getEvent());
                }
                for (ReceiptModel m : rm) {
                    events.add(m.getEvent());
                }
                task.addTask(new ReportEventTask(events));
                // The upload is queued; this runnable returns without waiting for the result.
                ReportInstance.getInstance().execute(task);
            } catch (Throwable tr) {
            }
        }
    };

    @Override
    public void run() {
        // Without a context nothing is queued.
        if (ImProvider.getContext() == null) return;
        ReportInstance.getInstance().execute(uploadRunnable);
    }

}
