/*
 * Holds one static ExceptionHandler; handleException passes each Throwable to it, or drops it when
 * none is set.
 */
package com.mivaria.operate.impl.floater;

class ExceptionHandlerDelegate {
    public static ExceptionHandler handler;

    public ExceptionHandlerDelegate() {
    }

    public static void setHandler(ExceptionHandler handlerInstance) {
        handler = handlerInstance;
    }

    public static void handleException(Throwable e) {
        if (handler != null) {
            handler.handleException(e);
        }
    }
}
