/*
 * Owns one IM client at a time, running on its own looper thread started through TaskMaker. start
 * builds and connects the client on that thread, then publishes the client and its looper; stop
 * closes the client and quits the looper. A counter bumped by each stop lets a start whose client
 * is still being built see that it was cancelled.
 */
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

    public volatile Looper looper;
    public volatile IMClient client;
    /**
     * Incremented, read and compared only while holding the lock on this object.
     */
    private int stopCount;


    public void start(final IMClient.Callback callback) {

        if (ImProvider.getContext() == null) {
            return;
        }

        // Records how many stops had happened. For example, start reads 0; stop runs before the
        // thread finishes createClient, making the count 1. The thread then sees 0 != 1 and closes
        // its new client instead of publishing it.
        final int startCount;
        synchronized (this) {
            startCount = stopCount;
        }

        // The client runs on its own looper thread
        TaskMaker.execute(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                IMClient created = createClient(callback);
                synchronized (SessionMaker.this) {
                    if (startCount != stopCount) {
                        created.close();
                        return;
                    }
                    looper = Looper.myLooper();
                    client = created;
                }
                // Blocks here, handling the thread's messages until stop calls quit on this
                // looper.
                Looper.loop();
            }
        });
    }

    public void stop() {
        synchronized (this) {
            stopCount++;
        }
        AlLog.d("session stop by user, session:%s,looper:%s", client, looper);

        // The fields are volatile, so stop sees values published by the session thread. If stop
        // runs before they are set, only the counter change cancels the pending start.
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
        String token = ImProvider.getToken();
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

        return State.OFFLINE;
    }

    public boolean isActive() {
        return looper != null && client != null;
    }

}
