/*
 * Checks that a Connect is alive by sending an empty TYPE_PULSE packet every interval
 * milliseconds. It asks for a reconnect when no TYPE_PULSE_RECEIPT has been stamped since the
 * latest send once 1.5 seconds have passed. attach registers the listener that stamps receiptTime
 * and starts the thread, and shutdown interrupts, joins and unregisters it.
 */
package com.mivaria.operate.im.port.model.im.internal;

import android.os.Handler;

import com.mivaria.operate.im.port.model.im.IMLogger;
import com.mivaria.operate.im.port.model.provider.ImProvider;

public class PulseThread
        extends Thread {
    public final Connect connect;
    public final Connect.Listener listener;
    public final long interval;
    /**
     * Written by the listener on the Connect handler thread and read by the check on the main
     * looper; the initial 0 means no receipt yet.
     */
    public long receiptTime;
    public long sendTime;

    public PulseThread(Connect connect, long interval) {
        super("pulse_thread-" + System.currentTimeMillis());
        this.listener = new Connect.Listener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onPacket(byte type, int subType, int sequence, byte[] data) {
                if (type != Protocol.TYPE_PULSE_RECEIPT) {
                    return;
                }
                IMLogger.reportWarn("sessionId:%s; receipt pulse;", connect.getSessionId());
                receiptTime = System.currentTimeMillis();
            }

            @Override
            public void onError(Exception e) {
            }
        };
        this.connect = connect;
        this.interval = interval;
    }

    public static PulseThread create(Connect connect, long interval) {
        return new PulseThread(connect, interval);
    }

    @Override
    public void run() {
        super.run();
        IMLogger.reportInfo("sessionId:%s; pulse start", connect.getSessionId());
        final Handler handler = new Handler(ImProvider.getContext().getMainLooper());
        // The sleep comes first, so the first pulse goes out one interval after start; an
        // interrupt during the sleep throws and ends the loop through the catch.
        while (!isInterrupted()) {
            try {
                Thread.sleep(interval);
                IMLogger.reportWarn("sessionId:%s;send pulse", connect.getSessionId());
                this.connect.sendPacket(Protocol.TYPE_PULSE, 0, 0, new byte[0]);
                // Stamped after sendPacket returns, which waits for the socket write, so only a
                // receipt stamped later than this counts.
                sendTime = System.currentTimeMillis();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        IMLogger.reportWarn("sessionId:%s; check pulse, interval=%d", connect.getSessionId(), (receiptTime - sendTime));
                        // A negative difference means the last receipt predates this send. For
                        // example, a send at 5000 and a receipt at 3000 gives -2000 and a
                        // reconnect, while a receipt at 5400 gives 400 and passes.
                        if (receiptTime - sendTime < 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    connect.reconnect();
                                }
                            });
                            IMLogger.reportWarn("sessionId:%s; check pulse error", connect.getSessionId());
                        } else {
                            IMLogger.reportWarn("sessionId:%s; check pulse success", connect.getSessionId());
                        }
                    }
                }, 1500);
            } catch (Throwable e) {
                IMLogger.reportWarn("sessionId:%s; pulse interrupt", connect.getSessionId());
                break;
            }
        }
        IMLogger.reportInfo("sessionId:%s; pulse return", connect.getSessionId());
    }

    /**
     * Blocks the caller until run returns, then removes the listener even if the join is
     * interrupted.
     */
    public void shutdown() {
        IMLogger.reportInfo("sessionId:%s; pulse death", connect.getSessionId());
        interrupt();
        try {
            //join() 的作用是：“等待该线程终止”
            join();
        } catch (Exception e) {

        } finally {
            connect.removeListener(this.listener);
        }
    }

    public void attach() {
        IMLogger.reportInfo("sessionId:%s; pulse attach", connect.getSessionId());
        // The listener is registered before start, so it is already in place when the first
        // receipt arrives.
        this.connect.addListener(this.listener);
        start();
    }
}
