/*
 * Wraps a Window.Callback so that each window callback is passed through to the wrapped instance,
 * while touch events are also shown to an EventHandler first. Each method forwards only when the
 * wrapped callback is non-null, and otherwise returns false or null, which the window reads as not
 * consumed or nothing created. The handler can be given at construction, swapped with
 * setEventHandler or removed with clearEventHandler, and only dispatchTouchEvent reads it.
 */
package com.mivaria.operate.impl.clicker.record;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

public class WindowCallbackProxy implements Window.Callback {

    /**
     * Wrapped callback that receives the calls; may be null, and then every call does nothing and
     * returns false or null.
     */
    public Window.Callback callback;
    /**
     * Observer for touch events only; null turns off observing without affecting forwarding.
     */
    public EventHandler eventHandler;

    public WindowCallbackProxy(Window.Callback callback, EventHandler eventHandler) {
        this.callback = callback;
        this.eventHandler = eventHandler;
    }

    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        if(this.callback !=null){
            return this.callback.dispatchGenericMotionEvent(motionEvent);
        }
        return false;
    }

    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        if(this.callback !=null){
            return this.callback.dispatchKeyEvent(keyEvent);
        }
        return false;
    }

    public boolean dispatchKeyShortcutEvent(KeyEvent keyEvent) {
        if(this.callback !=null){
            return this.callback.dispatchKeyShortcutEvent(keyEvent);
        }
        return false;
    }

    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        if(this.callback !=null){
            return this.callback.dispatchPopulateAccessibilityEvent(accessibilityEvent);
        }
        return false;
    }

    /**
     * The handler sees each touch before the window does, and it cannot consume or block it: the
     * returned value is the wrapped callback's, or false without one. The handler still runs when
     * no callback is wrapped.
     */
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if(eventHandler !=null){
            eventHandler.handleEvent(motionEvent);
        }
        if(this.callback !=null){
            return this.callback.dispatchTouchEvent(motionEvent);
        }
        return false;
    }

    public boolean dispatchTrackballEvent(MotionEvent motionEvent) {
        if(this.callback !=null){
            return this.callback.dispatchTrackballEvent(motionEvent);
        }
        return false;
    }

    public void onActionModeFinished(ActionMode actionMode) {
        if(this.callback !=null){
            this.callback.onActionModeFinished(actionMode);
        }
    }

    public void onActionModeStarted(ActionMode actionMode) {
        if(this.callback !=null){
            this.callback.onActionModeStarted(actionMode);
        }
    }

    public void onAttachedToWindow() {
        if(this.callback !=null){
            this.callback.onAttachedToWindow();
        }
    }

    public void onContentChanged() {
        if(this.callback !=null){
            this.callback.onContentChanged();
        }
    }

    public boolean onCreatePanelMenu(int i, Menu menu) {
        if(this.callback !=null){
            return this.callback.onCreatePanelMenu(i,menu);
        }
        return false;
    }

    /**
     * Returning null lets the window create its default panel view.
     */
    public View onCreatePanelView(int i) {
        if(this.callback !=null){
            return this.callback.onCreatePanelView(i);
        }
        return null;
    }

    public void onDetachedFromWindow() {
        if(this.callback !=null){
            this.callback.onDetachedFromWindow();
        }
    }

    public boolean onMenuItemSelected(int i,MenuItem menuItem) {
        if(this.callback !=null){
            return this.callback.onMenuItemSelected(i,menuItem);
        }
        return false;
    }

    public boolean onMenuOpened(int i,Menu menu) {
        if(this.callback !=null){
            return this.callback.onMenuOpened(i,menu);
        }
        return false;
    }

    public void onPanelClosed(int i, Menu menu) {
        if(this.callback !=null){
            this.callback.onPanelClosed(i,menu);
        }
    }

    public boolean onPreparePanel(int i,View view,Menu menu) {
        if(this.callback !=null){
            return this.callback.onPreparePanel(i,view,menu);
        }
        return false;
    }

    public boolean onSearchRequested() {
        if(this.callback !=null){
            return this.callback.onSearchRequested();
        }
        return false;
    }

    public void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) {
        if(this.callback !=null){
            this.callback.onWindowAttributesChanged(layoutParams);
        }
    }

    public void onWindowFocusChanged(boolean b) {
        if(this.callback !=null){
            this.callback.onWindowFocusChanged(b);
        }
    }

    /**
     * The parameter shadows the field, so this.callback is needed to reach the wrapped callback.
     */
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        if(this.callback !=null){
            return this.callback.onWindowStartingActionMode(callback);
        }
        return  null;
    }

    /**
     * After this, touches are still forwarded but no longer observed, until setEventHandler is
     * called again.
     */
    public void clearEventHandler() {
        eventHandler = null;
    }

    /**
     * Newer Window.Callback overloads, forwarded in the same way as their older forms.
     */
    public boolean onSearchRequested(SearchEvent searchEvent) {
        if(this.callback !=null){
            return this.callback.onSearchRequested(searchEvent);
        }
        return false;
    }

    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        if(this.callback !=null){
            return this.callback.onWindowStartingActionMode(callback,type);
        }
        return null;
    }
}
