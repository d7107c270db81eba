/*
 * Routes a host broadcast to the IM worker. Any intent whose action is not the daemon-message
 * action, or whose action extra is empty, is ignored. Otherwise the extra selects one step: start
 * the session, send the worker's current state back through ServiceHelper, or shut the worker down
 * and stop HostService.
 */
package com.mivaria.operate.im.port.control.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mivaria.operate.im.port.component.ServiceLauncher;
import com.mivaria.operate.im.port.control.service.HostService;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.provider.KProvider;
import com.mivaria.operate.im.port.model.remote.IMWorker;
import com.mivaria.operate.im.port.model.remote.ServiceHelper;

/**
 * Service side of the DAEMON_MESSAGE broadcasts sent by the host: wake_up, track_state and
 * release. IMWorker's own receiver handles client_id_changed, uid_changed and restore.
 */
public class DaemonBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!KProvider.ACTION.DAEMON_MESSAGE_ACTION.equals(intent.getAction())) {
            return;
        }
        String action = intent.getStringExtra(KProvider.INTENT.ACTION_EXTRA);
        if (TextUtils.isEmpty(action)) {
            return;
        }
        // The worker is looked up before the switch, so an unknown extra still calls
        // ImProvider.getWorker() and then falls through to default.
        IMWorker worker = ImProvider.getWorker();
        switch (action) {
            case KProvider.INTENT.WAKE_UP_ACTION:
                worker.startSession();
                break;
            case KProvider.INTENT.TRACK_STATE_ACTION:
                ServiceHelper.sendStateChanged(context, worker.getState());
                break;
            case KProvider.INTENT.RELEASE_ACTION:
                // If HostService is running, stopping it reaches its onDestroy, which calls
                // shutdown() on the same worker again.
                worker.shutdown();
                ServiceLauncher.stopService(context, new Intent(context, HostService.class));
                break;
            default:
                break;
        }
    }
}
