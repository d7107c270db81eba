package com.mivaria.operate.support.data;

/**
 * Receives a code, its message and a piece of data.
 */
public interface DataListener<T> {
    /**
     * The sender decides what each code means and whether data may be null.
     */
    void onData(int code, String message, T data);
}
