package com.mivaria.operate.action;

/**
 * Callback base with no-op methods, so callers override only what they need; the constants are the
 * codes passed to onResult.
 */
public class DownloadProgress<Data> {

    public static final int SUCCESS = 0;
    public static final int ERROR = -1;
    public static final int IO_ERROR = 3;
    public static final int CANCELED = 5;

    public void onProgress(long... values) {
    }

    public void onResult(int code, String message, Data data) {
    }

    public void onStart() {
    }
}
