/*
 * Restarts the reporting cycle: it triggers the timer, schedules one upload after the report
 * interval when logs or receipts are enabled, and always schedules a queue flush after 10000.
 */
package com.mivaria.operate.im.port.model.report.task;

import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.report.ReportInstance;

/**
 * 存储数据库长度监听、数据上传流程
 *
 *
 */

public class ReportInitializerTask implements Runnable {

    @Override
    public void run() {
        if (ImProvider.getContext() == null) return;
        // 拉取上传配置间隔
        int interval = ReportInstance.getInstance().getConfig().getReportInterval();
        ReportInstance instance = ReportInstance.getInstance();
        // 获取拉取配置信息
        Config config = instance.getConfig();
        instance.triggerTimer();
        // 判断当前配置是否需要上传
        if (config.isLogEnabled() || config.isReceiptEnabled()) {
            // When both kinds are disabled, no upload is scheduled, but the flush below still
            // moves queued events into the database.
            instance.schedule(new ReportUploadTask(), interval);
        }
        // 定时将队列中的事件存入数据库
        instance.schedule(new ReportFlushTask(), 10000);
    }

}
