/*
 * Callback that receives each Throwable reported through ExceptionHandlerDelegate.
 */
package com.mivaria.operate.impl.floater;

public interface ExceptionHandler {
    void handleException(Throwable e);
}
