/*
 * Wraps a blocking java.net.Socket behind background threads. The constructor immediately starts a
 * CreateThread, which opens the connection, sets up the streams and starts an IOThread that reads
 * chunks and passes them to Callback.onData. onConnected is posted to the looper of the
 * constructing thread, while onData and onError are called directly on the worker threads. send
 * performs each write on a short-lived thread and waits for it; close interrupts the workers and
 * closes the socket.
 */
package com.mivaria.operate.im.port.model.im.internal;

import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.im.port.model.report.Report;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TcpSocket
        implements Closeable {
    public final Options options;
    public final Callback callback;
    public boolean connected = false;
    public Socket socket;
    public InputStream input;
    public OutputStream output;
    public IOThread ioThread;
    public CreateThread createThread;
    /**
     * Captured from the constructing thread; when that thread has no looper this is null and
     * onConnected is not delivered.
     */
    public final Handler handler;

    public TcpSocket(Options options, Callback callback) {
        this.options = options;
        this.callback = callback;
        Looper looper = Looper.myLooper();
        this.handler = (looper != null)
                ? new Handler(looper)
                : null;
        // Connecting begins as soon as the object exists, so options and callback must be ready
        // when the constructor is called.
        connect();
    }

    @Override
    public void close() {
        // Interrupting does not abort a blocking read; closing the socket below makes a pending
        // read throw, which reaches callback.onError from the IOThread.
        if ((createThread != null) && createThread.isAlive()) {
            createThread.cancel();
            createThread = null;
        }
        if ((ioThread != null) && ioThread.isAlive()) {
            ioThread.cancel();
            ioThread = null;
        }
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Report.reportError(e);
        }
    }

    public void connect() {
        createThread = new CreateThread();
        createThread.begin();
    }

    /**
     * The write runs on a new thread while the caller joins it, so socket I/O stays off the
     * calling thread, which matters because Android's main thread throws
     * NetworkOnMainThreadException for it. send still returns only after the write ends, and
     * synchronized keeps concurrent sends in order.
     */
    public synchronized void send(final byte[] data) {
        final Thread runThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Write failures go to callback.onError on the write thread.
                    if ((output != null) && !socket.isClosed()) { //socket.isClosed()表示未自动关闭才允许发送
                        output.write(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
        runThread.start();
        try {
            runThread.join();
        } catch (Exception e) {

        }
    }

    public static class Options {
        public String host;
        public int port;
        public int timeout;
    }

    public static class Builder {
        public final Options options;

        public Builder() {
            this.options = new Options();
        }

        /**
         * Returns void, so it must come last in a builder chain.
         */
        public void setTimeout(int t) {
            options.timeout = t;
        }

        public Builder setHost(String h) {
            options.host = h;
            return this;
        }

        public Builder setPort(int p) {
            options.port = p;
            return this;
        }

        /**
         * Hands out the same Options object that the builder's setters change.
         */
        public Options build() {
            return options;
        }
    }

    public interface Callback {
        void onConnected();

        void onError(Exception e);

        void onData(byte[] data, int length);
    }

    public class CreateThread
            extends Thread {
        public CreateThread() {
            super(("CreateThread-" + System.currentTimeMillis()));
        }

        public void begin() {
            start();
        }

        public void cancel() {
            interrupt();
        }

        public void startIoThread() {
            ioThread = new IOThread();
            ioThread.begin();
        }

        @Override
        public void run() {
            try {
                Socket s = new Socket(options.host, options.port);
                socket = s;
                // If close ran while the blocking connect was in progress, the socket it produced
                // is closed here, and no streams or IOThread are created.
                if (isInterrupted()) {
                    s.close();
                    return;
                }
                input = new BufferedInputStream(socket.getInputStream());
                output = socket.getOutputStream();
                startIoThread();
                // The flag lets onConnected fire at most once per TcpSocket; it is set on this
                // create thread.
                if (!connected) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onConnected();
                            }
                        });
                    }
                    connected = true;
                }
            } catch (Exception e) {
                // Connect failures reach the callback directly on this thread, not through the
                // handler.
                callback.onError(e);
            }
        }
    }

    public class IOThread
            extends Thread {
        public IOThread() {
            super(("IOThread-" + System.currentTimeMillis()));
        }

        public void begin() {
            start();
        }

        public void cancel() {
            interrupt();
        }

        @Override
        public void run() {
            int len;
            try {
                while (!isInterrupted()) {
                    byte[] data = new byte[TcpSocket.this.options.timeout];
                    // read blocks until bytes arrive. A positive count is delivered, 0 loops
                    // again, and -1 means the server closed its side, which is reported once
                    // before the loop ends.
                    if ((len = input.read(data)) > 0) {
                        callback.onData(data, len);
                    } else if (len < 0) {
                        callback.onError(new Exception("remote server stop"));
                        break;
                    }
                }
            } catch (Exception e) {
                callback.onError(e);
            }
        }
    }
}
