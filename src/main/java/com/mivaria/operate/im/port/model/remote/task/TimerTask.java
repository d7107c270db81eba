/*
 * When a context is available, this checks whether the DeliverService lock can be taken; if it
 * can, the lock is released at once and a wake-up is sent.
 */
package com.mivaria.operate.im.port.model.remote.task;

import android.content.Context;

import com.mivaria.operate.im.port.control.service.DeliverService;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.remote.ServiceHelper;
import com.mivaria.operate.support.AlLog;

public class TimerTask implements Runnable {

    @Override
    public void run() {
        Context context = ImProvider.getContext();
        if (context != null) {
            DeliverService.Lock lock = DeliverService.Lock.acquire(context);
            boolean acquire = lock != null;
            AlLog.d("locked:%b", acquire);
            // The lock is only probed here and is not held across the wake-up.
            if (acquire) {
                lock.release();
                ServiceHelper.sendWakeUp(ImProvider.getContext(), false);
            }
        }
    }

}
