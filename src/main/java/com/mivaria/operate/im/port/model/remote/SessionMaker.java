package com.mivaria.operate.im.port.model.remote;

import android.os.Looper;
import android.text.TextUtils;

import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.model.im.IMClient;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.remote.task.TaskMaker;
import com.mivaria.operate.support.AlLog;

/**
 * 会话制作
 *
 */
public class SessionMaker {

    public Looper looper;
    public IMClient client;


    /**
     * Does nothing without a context; otherwise returns before the client exists, because setup
     * runs on another thread.
     */
    public void start(final IMClient.Callback callback) {

        if (ImProvider.getContext() == null) {
            return;
        }

        // The client runs on its own looper thread
        TaskMaker.execute(new Runnable() {
            @Override
            public void run() {
                // Looper.loop blocks this thread until stop() quits the looper.
                Looper.prepare();
                looper = Looper.myLooper();
                client = createClient(callback);
                Looper.loop();
            }
        });
    }

    public void stop() {
        AlLog.d("session stop by user, session:%s,looper:%s", client, looper);

        // The client is closed before the looper is quit, then both fields are cleared so isActive
        // returns false.
        if (client != null) {
            client.close();
        }
        if (looper != null) {
            looper.quit();
        }
        this.client = null;
        this.looper = null;
    }

    public void sendHeartbeat() {
        if (client != null) {
            client.restoreSession();
        }
    }

    public final IMClient createClient(final IMClient.Callback callback) {
        // Reads credentials from ImProvider at this moment, so they must be set before start.
        String token = ImProvider.getToken();
        // A non-empty token is masked; an empty one is logged as is.
        AlLog.v("Start message service process, UID=%s, TOKEN=%s",
                ImProvider.getUid(), TextUtils.isEmpty(token) ? token : "***");

        IMClient client = new IMClient(
                ImProvider.getAppId(),
                ImProvider.getAppSecret(),
                ImProvider.getClientId(),
                ImProvider.getUid(),
                ImProvider.getToken(),
                callback
        );
        client.createConnection();

        return client;
    }

    public State getState() {
        if (client != null) {
            return client.getState();
        }

        // With no client the state is always OFFLINE.
        return State.OFFLINE;
    }

    /**
     * Stays false until the worker thread has set both the looper and the client.
     */
    public boolean isActive() {
        return looper != null && client != null;
    }

}
