/*
 * Brings up the IM session from stored settings. Options are loaded from preferences and applied
 * through ImProvider.init. The worker's receivers are registered and its session started only when
 * appId, appSecret and clientId are all set.
 */
package com.mivaria.operate.im.port.model.remote;

import android.content.Context;

import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.report.Report;
import com.mivaria.operate.support.AlLog;

// Initialize
public class RemoteInitializer {

    public void initialize(Context context) {
        if (context == null) {
            return;
        }
        ImProvider.setContext(context);

        ImProvider.Options options = ServiceHelper.loadOptions(context);
        ImProvider.init(options);

        if (!options.isValid()) {
            AlLog.d(options.toString());
            return;
        }

        IMWorker worker = ImProvider.getWorker();
        // Reporting is enabled only while the worker has not yet registered its receivers.
        if (!worker.isStarted()) {
            Report.enable();
        }
        worker.registerReceivers();
        ImProvider.getWorker().startSession();
    }

}
