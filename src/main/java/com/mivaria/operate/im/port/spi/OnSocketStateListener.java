/*
 * Callback that receives the new socket state each time it is reported.
 */
package com.mivaria.operate.im.port.spi;

import com.mivaria.operate.im.port.api.State;

public interface OnSocketStateListener {
    void onSocketStateChanged(State state);
}
