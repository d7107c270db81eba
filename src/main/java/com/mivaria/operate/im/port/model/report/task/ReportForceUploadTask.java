/*
 * Drains the stored events in repeated batches instead of waiting for the timer. The runnable
 * notes the stored row count at the start. In each pass it takes up to half the report limit in
 * receipts, fills the rest with logs, deletes those rows under the DBManager lock and queues them
 * for upload. It then sleeps for the report interval. The loop stops when there is no network,
 * reporting is off, nothing is left, or as many events as were counted at the start have been
 * sent. ReportInitializerTask is always queued at the end to restart the regular cycle.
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
 * 强制上传日志和消息
 *
 *
 */

public class ReportForceUploadTask implements Runnable {

    /**
     * Runs on the shared executor; run only checks for a context and hands it over.
     */
    public final Runnable forceUploadRunnable = new Runnable() {
        @Override
        public void run() {
            ReportInstance.getInstance().triggerTimer();
            // 获取日志和消息送达数据库操作
            ReceiptManager receiptDBManager = DBManager.getInstance().getReceiptManager();
            LogManager logDBManager = DBManager.getInstance().getLogManager();
            // 获取当前数据库长度
            long limit = receiptDBManager.count() + logDBManager.getCount();
            try {
                do {
                    // 判断是否有网络
                    if (!AlChecker.isNetworkValid()) break;
                    // 获取日志开关配置，判断是否需要上传
                    Config config = ReportInstance.getInstance().getConfig();
                    if (!config.isLogEnabled() && !config.isReceiptEnabled()) break;

                    // 获取上传信息最大上限
                    final int reportLimit = config.getReportLimit();

                    List<ReceiptModel> rm;
                    List<LogModel> lm;
                    synchronized (DBManager.class) {
                        // 查看当前数据库信息量
                        AlLog.d("current= %d", receiptDBManager.count() + logDBManager.getCount());
                        // 从数据库中拉取日志和回执数据
                        rm = receiptDBManager.query(0, reportLimit / 2);
                        lm = logDBManager.query(0, reportLimit - rm.size());
                        // 删除当前在上传任务中的日志和回执信息
                        logDBManager.deleteLogs(lm);
                        receiptDBManager.deleteList(rm);
                        // 查看删除任务后数据库中条数，本次需上传条数
                        AlLog.d("remaining= %d, limit: %d, upload= %d", receiptDBManager.count() + logDBManager.getCount(), reportLimit, rm.size() + lm.size());
                    }

                    // 判断日志和回执信息是否为空，不需要上传
                    if (lm.size() == 0 && rm.size() == 0) {
                        break;
                    } else {
                        // 同步进行上传任务
                        ReportSyncTask task = new ReportSyncTask();
                        // 统计需要上传的事件
                        List<PBThee.Event> events = new ArrayList<>();
                        for (LogModel m : lm) {
                            events.add(m.getEvent());
                        }
                        for (ReceiptModel m : rm) {
                            events.add(m.getEvent());
                        }
                        // 添加上传事件
                        task.addTask(new ReportEventTask(events));

                        // The upload is queued, not awaited, so the next pass can start before it
                        // finishes.
                        ReportInstance.getInstance().execute(task);

                        // 获取未上传条数信息
                        limit -= events.size();
                        if (limit <= 0) break;

                        // Thread.sleep treats the interval as milliseconds.
                        Thread.sleep(ReportInstance.getInstance().getConfig().getReportInterval());
                    }
                } while (true);
            } catch (Throwable tr) {
            } finally {
                // Runs after any break or exception, so the scheduled uploads and flushes start
                // again.
                ReportInstance.getInstance().execute(new ReportInitializerTask());
            }
        }
    };

    @Override
    public void run() {
        if (ImProvider.getContext() == null) return;
        ReportInstance.getInstance().execute(forceUploadRunnable);
    }

}
