package com.mivaria.operate.im.port.model.report;

import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.component.PrefPersist;

public class ReportPersist {

    /**
     * These keys must match the ones read back in loadConfig.
     */
    public static void saveConfig(Config config) {
        PrefPersist.putLong("lastUpdateTime", config.getLastUpdateTime());
        PrefPersist.putBoolean("logEnabled", config.isLogEnabled());
        PrefPersist.putInt("logLevel", config.getLogLevel());
        PrefPersist.putInt("reportInterval", config.getReportInterval());
        PrefPersist.putInt("reportLimit", config.getReportLimit());
        PrefPersist.putInt("storage_max_num", config.getReportLocalStorageNum());
        PrefPersist.putBoolean("reportOfflineEnabled", config.isReportOfflineEnabled());
        PrefPersist.putBoolean("reportCompressEnabled", config.isReportCompressEnabled());
        PrefPersist.putInt("reportCompressMinBytes", config.getReportCompressMinBytes());
        PrefPersist.putBoolean("receiptEnabled", config.isReceiptEnabled());
    }

    public static Config loadConfig() {
        Config config = new Config();
        // Defaults apply when a key was never saved: log level 2, interval 300000, limit 100,
        // compression from 1024 bytes.
        config.setLastUpdateTime(PrefPersist.getLong2("lastUpdateTime", 0L));
        config.setLogEnabled(PrefPersist.getBoolean2("logEnabled", false));
        config.setLogLevel(PrefPersist.getInt2("logLevel", 2));
        config.setReportInterval(PrefPersist.getInt2("reportInterval", 300000));
        config.setReportLimit(PrefPersist.getInt2("reportLimit", 100));
        int storageNum = 500;
        PrefPersist.putInt("storage_max_num", storageNum);
        config.setReportOfflineEnabled(PrefPersist.getBoolean2("reportOfflineEnabled", true));
        config.setReportCompressEnabled(PrefPersist.getBoolean2("reportCompressEnabled", true));
        config.setReportCompressMinBytes(PrefPersist.getInt2("reportCompressMinBytes", 1024));
        config.setReceiptEnabled(PrefPersist.getBoolean2("receiptEnabled", true));
        return config;
    }

}
