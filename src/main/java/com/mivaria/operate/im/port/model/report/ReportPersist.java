/*
 * Stores the report Config fields in preferences under fixed keys and rebuilds a Config from them,
 * using defaults for any key that was never written.
 */
package com.mivaria.operate.im.port.model.report;

import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.component.PrefPersist;

public class ReportPersist {

    public static void saveConfig(Config config) {
        PrefPersist.putLong("lastUpdateTime", config.getLastUpdateTime());
        PrefPersist.putBoolean("logEnabled", config.isLogEnabled());
        PrefPersist.putInt("logLevel", config.getLogLevel());
        PrefPersist.putInt("reportInterval", config.getReportInterval());
        PrefPersist.putInt("reportLimit", config.getReportLimit());
        // The local storage limit is kept under the key storage_max_num, not under a camel-case
        // key like the others.
        PrefPersist.putInt("storage_max_num", config.getReportLocalStorageNum());
        PrefPersist.putBoolean("reportOfflineEnabled", config.isReportOfflineEnabled());
        PrefPersist.putBoolean("reportCompressEnabled", config.isReportCompressEnabled());
        PrefPersist.putInt("reportCompressMinBytes", config.getReportCompressMinBytes());
        PrefPersist.putBoolean("receiptEnabled", config.isReceiptEnabled());
    }

    public static Config loadConfig() {
        Config config = new Config();
        config.setLastUpdateTime(PrefPersist.getLong("lastUpdateTime", 0L));
        config.setLogEnabled(PrefPersist.getBoolean("logEnabled", false));
        // Default log level 2 is the threshold that Report.addRuntimeLog compares level numbers
        // against.
        config.setLogLevel(PrefPersist.getInt("logLevel", 2));
        // The stored interval is divided by 1000; with nothing stored, the default 300000 becomes
        // 300.
        config.setReportInterval(PrefPersist.getInt("reportInterval", 300000) / 1000);
        // Defaults when unset: a limit of 100 per report, 500 stored locally, offline reporting,
        // compression and receipts on, and compression from 1024 bytes.
        config.setReportLimit(PrefPersist.getInt("reportLimit", 100));
        int storageNum = 500;
        config.setReportLocalStorageNum(PrefPersist.getInt("storage_max_num", storageNum));
        config.setReportOfflineEnabled(PrefPersist.getBoolean("reportOfflineEnabled", true));
        config.setReportCompressEnabled(PrefPersist.getBoolean("reportCompressEnabled", true));
        config.setReportCompressMinBytes(PrefPersist.getInt("reportCompressMinBytes", 1024));
        config.setReceiptEnabled(PrefPersist.getBoolean("receiptEnabled", true));
        return config;
    }

}
