/*
 * Listens for broadcasts sent with the daemon action and runs the IM session through SessionMaker.
 * As the IMClient callback, it forwards received notifications and state changes to the host
 * action through ServiceHelper. A client-id or uid broadcast updates ImProvider and the stored
 * preferences, then restarts the session with the new values. shutdown stops the session,
 * unregisters the receivers and clears ImProvider's context.
 */
package com.mivaria.operate.im.port.model.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.bean.NotifyModel;
import com.mivaria.operate.im.port.component.ImTimer;
import com.mivaria.operate.im.port.component.PrefPersist;
import com.mivaria.operate.im.port.component.ServiceLauncher;
import com.mivaria.operate.im.port.control.broadcast.DaemonBroadcastReceiver;
import com.mivaria.operate.im.port.model.im.IMClient;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.provider.KProvider;
import com.mivaria.operate.im.port.model.remote.task.TimerTask;
import com.mivaria.operate.im.port.model.report.Report;
import com.mivaria.operate.im.port.model.report.ReportInstance;
import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;

/**
 * im工人
 *
 */
public class IMWorker implements IMClient.Callback {
    public final DaemonBroadcastReceiver daemonReceiver = new DaemonBroadcastReceiver();
    // created the working thread
    public final SessionMaker sessionMaker = new SessionMaker();
    // Registered timer
    public final ImTimer timer = new ImTimer();
    /**
     * Set only by registerReceivers and cleared by shutdown; it prevents a second registration and
     * tells shutdown whether there is anything to unregister.
     */
    public boolean started = false;

    public State getState() {
        return sessionMaker.getState();
    }

    public boolean isStarted() {
        return started;
    }

    public void startSession() {
        // isActive needs both looper and client, so a session whose client is still being built on
        // its thread does not count as active yet.
        if (sessionMaker.isActive()) return;
        sessionMaker.start(this);
    }

    public void registerReceivers() {
        Context context = ImProvider.getContext();
        // With no context nothing is registered and started stays false, so a later call can still
        // register.
        if (started || context == null) {
            return;
        }
        started = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(KProvider.ACTION.DAEMON_MESSAGE_ACTION);

        ServiceLauncher.registerReceiver(context, actionReceiver, filter);
        ServiceLauncher.registerReceiver(context, daemonReceiver, filter);
    }

    public void shutdown() {
        timer.cancelAll();
        sessionMaker.stop();
        if (Report.initialized) {
            ReportInstance.getInstance().scheduleTimer();
        }
        if (started) {
            ServiceLauncher.unregisterReceiver(ImProvider.getContext(), daemonReceiver);
            ServiceLauncher.unregisterReceiver(ImProvider.getContext(), actionReceiver);
        }
        // With the context cleared, SessionMaker.start and registerReceivers return early until a
        // context is set again, for example by RemoteInitializer.initialize.
        ImProvider.setContext(null);
        started = false;
    }

    public final void heartbeat() {
        sessionMaker.sendHeartbeat();
    }

    public void scheduleTask() {
        // The timer is cleared first, then one new TimerTask is scheduled with a delay of 10000.
        timer.cancelAll();
        TimerTask timerTask = new TimerTask();
        timer.schedule(timerTask, 10000L);
    }


    @Override
    public void onMessages(ArrayList<NotifyModel> notifies) {
        // Both callbacks pass ImProvider's context; after shutdown it is null and ServiceHelper
        // drops the broadcast.
        ServiceHelper.sendPushMessage(ImProvider.getContext(), notifies);
    }

    @Override
    public void onStateChanged(State state) {
        ServiceHelper.sendStateChanged(ImProvider.getContext(), state);
    }

    public final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!KProvider.ACTION.DAEMON_MESSAGE_ACTION.equals(action)) {
                return;
            }
            String actionExtra = intent.getStringExtra(KProvider.INTENT.ACTION_EXTRA);
            // A switch on a null String throws NullPointerException, so a missing extra becomes an
            // empty string and falls to the default branch.
            if (TextUtils.isEmpty(actionExtra)) actionExtra = "";
            switch (actionExtra) {
                case KProvider.INTENT.CLIENT_ID_CHANGED_ACTION: {
                    // An empty client id is ignored; a non-empty one keeps the current uid and
                    // token.
                    String clientId = intent.getStringExtra(KProvider.MEDIA.CLIENT_ID_KEY);
                    if (!TextUtils.isEmpty(clientId)) {
                        AlLog.d("action:%s,type:%s", action, actionExtra);
                        saveSession(clientId, ImProvider.getUid(), ImProvider.getToken());
                    }
                    break;
                }
                case KProvider.INTENT.UID_CHANGED_ACTION: {
                    // Keeps the current client id and takes uid and token from the extras as sent,
                    // even when they are null or empty.
                    String clientId = ImProvider.getClientId();
                    String uid = intent.getStringExtra(KProvider.MEDIA.UID_KEY);
                    String token = intent.getStringExtra("token");
                    saveSession(clientId, uid, token);
                    break;
                }
                case KProvider.INTENT.RESTORE_ACTION:
                    heartbeat();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * ImProvider is updated before the restart because createClient reads the credentials from it
     * on the new session thread. Stopping and then starting replaces any running client with one
     * built from these values.
     */
    public final void saveSession(String clientId, String uid, String token) {
        ImProvider.setClientId(clientId);
        ImProvider.setUidAndToken(uid, token);

        PrefPersist.putString(KProvider.MEDIA.CLIENT_ID_KEY, clientId);
        PrefPersist.putString(KProvider.MEDIA.UID_KEY, uid);
        PrefPersist.putString(KProvider.MEDIA.TOKEN_KEY, token);
        sessionMaker.stop();
        sessionMaker.start(this);
    }
}
