/*
 * Callback that receives a list of push results in a single call.
 */
package com.mivaria.operate.im.port.spi;

import com.mivaria.operate.im.port.api.PushResult;

import java.util.List;

public interface OnMessageReceiverListener {
    void onMessageReceived(List<PushResult> messages);
}
