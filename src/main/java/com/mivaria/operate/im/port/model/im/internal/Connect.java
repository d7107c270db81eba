/*
 * Keeps one framed TCP session to a server. connectTo opens a TcpSocket, collects its byte chunks
 * in a growing buffer, slices them into whole packets and hands each decoded packet to the
 * registered listeners. Socket callbacks are re-posted through a Handler bound to the looper of
 * the thread that called connectTo, so listener notifications and pulse start and stop run there,
 * while buffering and parsing run on the socket's reader thread. A PulseThread is started after a
 * connection succeeds, and close and socket errors stop it. The listener list is guarded by the
 * instance lock, which add, remove, clear and each notify method take.
 */
package com.mivaria.operate.im.port.model.im.internal;

import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.im.port.model.im.IMLogger;

import java.io.Closeable;
import java.util.LinkedList;
import java.util.List;

public class Connect
        implements Closeable {
    /**
     * Slack added above the needed size when the receive buffer grows, and also the amount of
     * spare room past which it is shrunk back.
     */
    public static final int DEFAULT_BUFFER_SIZE = 512;
    public final List<Listener> listeners;
    public final String host;
    public final int port;
    public final long pulseInterval;
    public TcpSocket socket;
    public String sessionId;
    public PulseThread pulseThread;
    /**
     * Tracks buffer.length; ensureCapacity returns the new value whenever it replaces buffer, and
     * onData stores it here.
     */
    public int bufferCapacity;
    public byte[] buffer;
    /**
     * Bytes buffer[0..bufferLength) are an incomplete packet carried over to the next onData call.
     */
    public int bufferLength;
    /**
     * Bound in connectTo; every socket callback reaches listeners only by being posted through it.
     */
    public Handler handler;

    public Connect(String host, int port, long interval) {
        listeners = new LinkedList<>();

        bufferCapacity = DEFAULT_BUFFER_SIZE;
        buffer = new byte[bufferCapacity];
        bufferLength = 0;
        this.host = host;
        this.port = port;
        pulseInterval = interval;
    }

    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    public synchronized void clearListeners() {
        listeners.clear();
    }

    @Override
    public void close() {
        stopPulse();
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    public void connect() {
        connectTo(host, port);
    }

    /**
     * Any earlier socket is closed and leftover bytes are dropped before the new TcpSocket is
     * built, because its constructor starts connecting at once and its callbacks write into this
     * same buffer.
     */
    public void connectTo(String host, int port) {
        TcpSocket.Builder builder = new TcpSocket.Builder();
        builder.setHost(host)
                .setPort(port)
                .setTimeout(12);

        if (socket != null) {
            socket.close();
        }
        bufferLength = 0;
        // The handler is only replaced when the calling thread has a looper; otherwise it keeps
        // its earlier value.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            handler = new Handler(looper);
        }
        socket = new TcpSocket(builder.build(), new TcpSocket.Callback() {
            @Override
            public void onConnected() {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Listeners hear of the connection before the pulse starts, and both
                            // run on the handler's thread.
                            notifyConnected();
                            startPulse();
                        }
                    });
                }
            }

            @Override
            public void onData(byte[] data, int length) {
                // Resizes the buffer so bufferLength + length bytes fit before the copy below.
                bufferCapacity = ensureCapacity(bufferCapacity, length);
                System.arraycopy(data, 0, buffer, bufferLength, length);
                bufferLength += length;
                while (bufferLength >= Protocol.HEADER_LENGTH) {
                    // payload length field sits at offset 8 of the header
                    byte[] dataLengthBytes = new byte[Protocol.INT_LENGTH];
                    System.arraycopy(buffer, 8, dataLengthBytes, 0, Protocol.INT_LENGTH);
                    // 12-byte header plus 4-byte checksum around the payload
                    int payloadLength = Protocol.bytesToInt(dataLengthBytes);
                    // The upper bound keeps 16 + payloadLength from overflowing int. On a bad
                    // length the whole buffer is discarded, and the error goes to this callback's
                    // own onError, which stops the pulse and notifies listeners.
                    if (payloadLength < 0 || payloadLength > Integer.MAX_VALUE - 16) {
                        bufferLength = 0;
                        onError(new Exception("invalid packet length"));
                        return;
                    }
                    int l = 16 + payloadLength;
                    // An incomplete packet stays buffered until the next chunk arrives; for
                    // example, a payloadLength of 20 needs 36 bytes, so 30 buffered bytes wait.
                    if (bufferLength < l) {
                        return;
                    }
                    byte[] onePacket = new byte[l];
                    System.arraycopy(buffer, 0, onePacket, 0, l);
                    // The packet is copied out and the remainder slid to the front, so the next
                    // header again starts at offset 0 and a chunk carrying several packets is
                    // drained by this loop.
                    bufferLength -= l;
                    System.arraycopy(buffer, l, buffer, 0, bufferLength);

                    // parsePacket calls back synchronously. Decoded packets and parse errors are
                    // posted to the handler thread, and a parse error only notifies listeners; it
                    // does not stop the pulse or touch the socket.
                    Protocol.parsePacket(onePacket, new Protocol.ParserCallback() {
                        @Override
                        public void onPacket(final byte type, final byte subType, final int sequence, final byte[] data) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyPacket(type, subType, sequence, data);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(final Exception e) {
                            IMLogger.logException(e);
                            e.printStackTrace();
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyError(e);
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // Connect and read failures stop the pulse and then notify listeners, both on the
            // handler thread.
            @Override
            public void onError(final Exception e) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopPulse();
                            notifyError(e);
                        }
                    });
                }
            }
        });
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String s) {
        sessionId = s;
    }

    /**
     * close followed by connect reopens the host and port given to the constructor, not an address
     * passed to connectTo.
     */
    public void reconnect() {
        close();
        connect();
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Encodes on the caller's thread; with no socket nothing is sent, otherwise socket.send blocks
     * until the write finishes.
     */
    public void sendPacket(int type, int subType, int sequence, byte[] data) {
        byte[] packet = Protocol.encodePacket((byte) type, (byte) subType, sequence, data);
        if (socket != null) {
            socket.send(packet);
        }
    }

    public final synchronized void notifyConnected() {
        for (Listener l : listeners)
            l.onConnected();
    }

    public final synchronized void notifyError(Exception e) {
        for (Listener l : listeners)
            l.onError(e);
    }

    public final synchronized void notifyPacket(byte type, int subType, int sequence, byte[] data) {
        for (Listener l : listeners)
            l.onPacket(type, subType, sequence, data);
    }

    /**
     * Any running pulse thread is shut down and joined before a new one is created and attached,
     * so startPulse never leaves two running for this Connect.
     */
    public final void startPulse() {
        if (pulseThread != null) {
            pulseThread.shutdown();
            pulseThread = null;
        }
        pulseThread = PulseThread.create(this, pulseInterval);
        pulseThread.attach();
    }

    public final void stopPulse() {
        if (pulseThread != null) {
            pulseThread.shutdown();
            pulseThread = null;
        }
    }

    /**
     * May replace buffer, keeping its first bufferLength bytes, and returns the new capacity. It
     * grows to the needed size plus 512 and shrinks to exactly the needed size once more than 512
     * bytes would be spare. For example, bufferLength 500 plus 100 with capacity 512 needs 600, so
     * the buffer becomes 1112; later, 0 buffered plus 10 with capacity 1112 leaves 1102 spare, so
     * it shrinks to 10.
     */
    public final synchronized int ensureCapacity(int oldCapacity, int incr) {
        int newCount = bufferLength + incr;

        if (newCount > oldCapacity) {
            int defCount = newCount + DEFAULT_BUFFER_SIZE;
            byte newBuffer[] = new byte[defCount];
            System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
            buffer = newBuffer;
            return defCount;
        }
        if (oldCapacity - newCount > DEFAULT_BUFFER_SIZE) {
            byte newBuffer[] = new byte[newCount];
            System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
            buffer = newBuffer;
            return newCount;
        }
        return oldCapacity;
    }

    /**
     * Callbacks run on the thread of Connect.handler while the Connect instance lock is held.
     */
    public interface Listener {
        void onConnected();

        void onPacket(byte type, int subType, int sequence, byte[] data);

        void onError(Exception e);
    }
}
