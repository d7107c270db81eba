/*
 * Passes each game touch through four checks in turn: the injected-event marker, the recording
 * state, the action type and the presence of a current scheme. Touches that pass are appended to
 * the scheme as a TouchEvent built from the MotionEvent, and the clicker is marked modified.
 */
package com.mivaria.operate.impl.clicker.record;

import android.view.MotionEvent;

import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.clicker.SimulateEvent;
import com.mivaria.operate.impl.clicker.TouchEvent;

/**
 * 录制：{@link WindowCallbackProxy} 把游戏窗口的每个触摸事件交给这里，录制计时中（未暂停）的单指事件
 * 按到达顺序追加到当前方案的触摸序列。连点器自己注入的事件（SimulateEvent.metaState）不录。
 */
public class EventHandler {

    public void handleEvent(MotionEvent event) {
        // Events the clicker replays carry this meta state, so skipping them keeps a playback from
        // being recorded again.
        if (event.getMetaState() == SimulateEvent.metaState) return;
        if (!FloatingControlRecord.recording() || !FloatingControlRecord.timing || FloatingControlRecord.isPaused()) return;
        int action = event.getActionMasked();
        // Only these four masked actions pass. ACTION_POINTER_DOWN and ACTION_POINTER_UP from a
        // second finger, and hover actions, are dropped.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return;
        Scheme scheme = GameTool.getInstance().getClicker().getEventProvider().getScheme();
        if (scheme == null) return;
        scheme.spots.add(new TouchEvent(event));
        GameTool.getInstance().getClicker().setModified(true);
    }
}
