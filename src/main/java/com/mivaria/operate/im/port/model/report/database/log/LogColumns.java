/*
 * Adds the message column to the _ID column inherited from BaseColumns.
 */
package com.mivaria.operate.im.port.model.report.database.log;

import android.provider.BaseColumns;

public interface LogColumns extends BaseColumns {
    String MESSAGE = "message";
}
