/*
 * Wraps a piece of UI in an XState so that only one UI of each class is shown at a time, chosen by
 * priority. show() registers the subscriber under the state's tag and then queues the state. The
 * queue posts SHOWING or DISMISSED events, which the subscriber turns into onShow or dismiss.
 * dismiss() leaves the queue so the next state can show, while discard() empties the whole queue
 * for this class.
 */
package com.mivaria.operate.support.xbus.toolbox;

import android.app.Activity;

import com.mivaria.operate.support.xbus.Subscriber;
import com.mivaria.operate.support.xbus.XBus;
import com.mivaria.operate.support.xbus.XEvent;

public abstract class StatefulUI {

    public final XState state;
    public final Subscriber subscriber;

    public StatefulUI(int id, int priority, final Activity activity) {
        this.state = new XState(getClass(), id, priority);
        this.subscriber = new Subscriber() {
            @Override
            public void onEvent(XEvent e) {
                switch (e.what()) {
                    case XState.STATE_SHOWING:
                        onShow(activity);
                        break;
                    case XState.STATE_DISMISSED:
                        dismiss();
                        break;
                }
            }
        };
    }

    public void show() {
        // Registration has to come first, because enqueue can post SHOWING straight away when the
        // queue is empty, and an unregistered subscriber would miss it.
        XBus.singleton().register(state.tag, subscriber);
        this.state.enqueue();
    }

    /**
     * Do actual UI build, initialization and show work here.
     */
    public abstract void onShow(Activity activity);

    public void discard() {
        XBus.singleton().unregister(subscriber);
        state.clearAll();
    }

    public void dismiss() {
        XBus.singleton().unregister(subscriber);
        state.dequeue();
    }
}
