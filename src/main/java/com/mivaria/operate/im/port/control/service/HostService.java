package com.mivaria.operate.im.port.control.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.remote.IMWorker;
import com.mivaria.operate.im.port.model.remote.RemoteInitializer;

/**
 * Runs the IM worker: the session with the server, its receivers and the wake-up timer. It is
 * also started without a Context through TheePushProvider (ServiceHelper.startServiceFromProvider),
 * so it falls back to the context kept by ImProvider and accepts a null Intent.
 */
public class HostService extends Service {

    public HostService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getApplicationContext cannot be used before the base context is attached, so the context
        // kept by ImProvider is used.
        Context context = getBaseContext() != null ? getApplicationContext() : ImProvider.getContext();
        IMWorker worker = ImProvider.getWorker();
        // A running worker keeps its session; starting again would open a second one.
        if (!worker.isStarted()) {
            // initialize may leave the worker unstarted. The timer is scheduled only when the
            // worker did start.
            new RemoteInitializer().initialize(context);
            if (worker.isStarted()) {
                worker.scheduleTask();
            }
        }
        // When the system restarts the service it passes a null Intent. This method never reads
        // the Intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends the session whenever the service goes, including when DaemonBroadcastReceiver stops
        // it on release.
        ImProvider.getWorker().shutdown();
        super.onDestroy();
    }
}
