package com.mivaria.operate.im.port.model.report.database.receipt;

import android.provider.BaseColumns;

/**
 * 消息送达回执字段
 *
 *
 */

public interface ReceiptColumns extends BaseColumns {
    /**
     * 消息体，存储格式为Base64编码的{@link com.mivaria.operate.im.message.PBThee.Event}
     */
    String MESSAGE = "message"; // TEXT

}
