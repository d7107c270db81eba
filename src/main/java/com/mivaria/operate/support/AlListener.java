package com.mivaria.operate.support;

/**
 * Receives the result of an asynchronous operation.
 */
public interface AlListener<T> {
    void onFinished(AlResult<T> result);
}
