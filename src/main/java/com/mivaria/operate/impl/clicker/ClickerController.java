/*
 * Coordinates the clicker feature by owning one event provider, config provider, record receiver,
 * continuous click and simulate event. It turns incoming calls into scheme resets plus overlay
 * show, hide and press actions. Methods that start a session post to the game activity's UI thread
 * and set sessionActive. stopRecording and stopClickSession clear sessionActive on the calling
 * thread, and when quitting they drop the current scheme. Scheme type 1 follows the
 * continuous-click path and other types follow the recording path, as finishScheme and
 * enterPreview show. Boolean fields track editing state for other code that reads them through
 * getters.
 */
package com.mivaria.operate.impl.clicker;

import android.app.Activity;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.click.ContinuousClick;
import com.mivaria.operate.impl.clicker.record.RecordReceiver;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickerController {
    public boolean nameModified;
    public boolean modified;
    public boolean schemeEdited;
    /**
     * Set only through setPendingSave; cleared when a session ends by quitting.
     */
    public boolean pendingSave;
    /**
     * True after startRecording, startClick, startSchemeClick or selectScheme runs; false after
     * stopRecording or stopClickSession.
     */
    public boolean sessionActive;
    /**
     * Becomes true only when startSchemeClick loads a saved id. Cleared by startRecording and by
     * finishScheme when quitting.
     */
    public boolean fromPreview;
    public final EventClickerProvider eventProvider;
    public final ClickerConfProvider confProvider;
    public final RecordReceiver recordReceiver;
    public final ContinuousClick continuousClick;
    public final SimulateEvent simulateEvent;

    public ClickerController() {
        eventProvider = new EventClickerProvider();
        simulateEvent = new SimulateEvent();
        recordReceiver = new RecordReceiver();
        continuousClick = new ContinuousClick();
        confProvider = new ClickerConfProvider();
    }

    public void loadConf(JSONObject jsonObject, JSONObject resolve, IOperate.Callback callback) {
        confProvider.loadConf(jsonObject, resolve, callback);
    }

    /**
     * start true forces a fresh record-mode Scheme and clears schemeEdited. false keeps the
     * current scheme if one exists, which is how an already loaded scheme survives into recording.
     */
    public void startRecording(boolean start) {
        getGameActivity().runOnUiThread(() -> {
            fromPreview = false;
            sessionActive = true;
            eventProvider.resetScheme(EventClickerProvider.MODE_RECORD, start);
            nameModified = false;
            recordReceiver.show(getGameActivity(), false);
            recordReceiver.setControlShown(true);
            if (start) {
                schemeEdited = false;
            }
        });
    }

    public EventClickerProvider getEventProvider() {
        return eventProvider;
    }

    /**
     * fromQuit also drops the scheme and resets the floating button with an empty string. Without
     * fromQuit, the scheme stays for a later resume or save.
     */
    public void stopRecording(boolean fromQuit) {
        sessionActive = false;
        recordReceiver.hide(getGameActivity(), fromQuit);
        if (fromQuit) {
            eventProvider.clearScheme();
            DLLImplApk.singleton().getProvider().fabReset("");
        }
    }


    public String getSchemeJson() {
        return String.valueOf(eventProvider.getScheme());
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setNameModified(boolean nameModified) {
        this.nameModified = nameModified;
    }

    public boolean isSchemeEdited() {
        return this.schemeEdited;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isNameModified() {
        return nameModified;
    }

    public void stopContinuousClick() {
        continuousClick.showAll();
    }

    public void refreshConf() {
        confProvider.refresh();
    }

    public void finishRecord() {
        recordReceiver.clearLayout();
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    public void pauseClick() {
        continuousClick.resetControl();
    }

    public void clearRecording() {
        recordReceiver.pause();
    }

    public void restartContinuousClick() {
        continuousClick.updateAllSizes();
    }

    /**
     * The scheme is reset to click mode only while no continuous click is running, so re-entering
     * a running session keeps its spots. save true forces a new Scheme rather than reusing the
     * current one.
     */
    public void startClick(boolean save) {
        getGameActivity().runOnUiThread(() -> {
            sessionActive = true;
            if (!ContinuousClick.isRunning()) {
                eventProvider.resetScheme(EventClickerProvider.MODE_CLICK, save);
                nameModified = false;
            }
            continuousClick.start(getGameActivity(), false, false);
            if (save) {
                schemeEdited = false;
            }
        });
    }

    /**
     * savedSchemeId -1 means no saved scheme: loadScheme returns at once, and the overlay and its
     * controls get false. Resetting before loadScheme matters because an id with no match in the
     * config still leaves a usable record-mode scheme. A real id marks the scheme as saved and
     * edited, sets fromPreview, and calls SchemeManage.save.
     */
    public void startSchemeClick(int savedSchemeId) {
        getGameActivity().runOnUiThread(() -> {
            sessionActive = true;
            eventProvider.resetScheme(EventClickerProvider.MODE_RECORD, false);
            nameModified = true;
            eventProvider.loadScheme(savedSchemeId);
            recordReceiver.show(getGameActivity(), savedSchemeId != -1);
            recordReceiver.setControlShown(savedSchemeId != -1);
            recordReceiver.resume();
            if (savedSchemeId != -1) {
                fromPreview = true;
                SaveSchemeProvider.schemeSaved = true;
                nameModified = true;
                schemeEdited = true;
                SchemeManage.save(null, null, null, false, true);
            }
        });
    }

    /**
     * Unlike stopRecording, this always resets the floating button, and quitting also clears
     * pendingSave.
     */
    public void stopClickSession(boolean fromQuit) {
        sessionActive = false;
        continuousClick.removeAll(getGameActivity(), fromQuit);
        DLLImplApk.singleton().getProvider().fabReset("");
        if (fromQuit) {
            eventProvider.clearScheme();
            pendingSave = false;
        }
    }

    public void setPendingSave(boolean pendingSave) {
        this.pendingSave = pendingSave;
    }

    /**
     * With spot keeping on, this presses the newest spot; with 3 events that is index 2.
     */
    public void startOrContinueClick() {
        if (!eventProvider.getScheme().spotKeptEnabled) {
            continuousClick.hideAll();
        } else {
            playSchemeAt(GameTool.getInstance().getClicker().getEventProvider().getEvents().size() - 1, false);
        }
    }

    public boolean isBusy() {
        return recordReceiver.isRecording() || continuousClick.isControlShown();
    }

    /**
     * mode is a scheme id; -1 keeps the current scheme, because selectScheme on the provider
     * returns early for it. For example, mode 5 swaps in the config scheme whose schemeId is 5.
     * continuous click then starts with true, and the scheme is flagged as saved.
     */
    public void selectScheme(int mode, boolean immediate) {
        getGameActivity().runOnUiThread(() -> {
            sessionActive = true;
            if (!ContinuousClick.isRunning()) {
                eventProvider.resetScheme(EventClickerProvider.MODE_CLICK, false);
                nameModified = false;
            }

            eventProvider.selectScheme(mode);
            continuousClick.start(getGameActivity(), mode != -1, immediate);
            if (mode != -1) {
                SaveSchemeProvider.schemeSaved = true;
                nameModified = true;
                schemeEdited = true;
                SchemeManage.save(null, null, null, false, true);
            }
        });
    }

    /**
     * The "scheme" string is parsed twice, once here to read type and once inside updateScheme.
     * The later call with -1 keeps that updated scheme, because resetScheme with listen false
     * reuses a non-null scheme. Since this already runs on the UI thread, the nested runOnUiThread
     * work runs immediately, so the flags below are set afterward. A missing "modifyName"
     * therefore overrides startSchemeClick's true with false. Invalid scheme JSON is logged and
     * changes nothing.
     */
    public void enterPreview(JSONObject jsonObject) {
        if (jsonObject == null) return;
        getGameActivity().runOnUiThread(() -> {
            try {
                JSONObject schemeJson = new JSONObject(jsonObject.optString("scheme"));
                boolean isSuspension = schemeJson.optInt("type") == 1;
                eventProvider.updateScheme(jsonObject.optString("scheme"));
                if (isSuspension) {
                    selectScheme(-1, true);
                    restartContinuousClick();
                } else {
                    startSchemeClick(-1);
                }

                if (jsonObject.optBoolean("modify")) {
                    this.modified = true;
                }

                this.nameModified = jsonObject.optBoolean("modifyName");
            } catch (JSONException e) {
                AlLog.e(e, "this is a clicker enterPreview exception: %s", e.getMessage());
            }
        });
    }

    /**
     * Passes schemeId, resolve and callback straight to SchemeManage.delete.
     */
    public void applyScheme(int schemeId, JSONObject resolve, IOperate.Callback callback) {
        SchemeManage.delete(schemeId, resolve, callback);
    }

    public boolean isRecording() {
        return recordReceiver.isControlShowing();
    }

    public void stopSimulate() {
        simulateEvent.applyScheme();
    }

    public void startContinuousClick(boolean enabled, String ratio, boolean loop, int rate, int count) {
        continuousClick.updateControl(enabled, ratio, loop, rate, count);
    }

    public void setSpotIndex(int spotIndex) {
        continuousClick.showLayout(spotIndex);
    }

    /**
     * Removing the last remaining spot at index 0 is refused with a toast. Otherwise modified is
     * set even when the index turns out to be out of range. After a removal the new last spot is
     * pressed; for example, 3 spots minus index 1 leaves 2, and index 1 is pressed.
     */
    public void deleteScheme(int delIndex) {
        if (delIndex == 0 && eventProvider.getEvents().size() == 1) {
            DLLToast.showToastResource(Res.string("thee_ope_clicker_click_delete_save_one_tip"));
            return;
        }
        modified = true;
        if (delIndex >= eventProvider.getEvents().size()) return;
        eventProvider.getEvents().remove(delIndex);
        continuousClick.removeLayout(getGameActivity(), delIndex);
        playSchemeAt(eventProvider.getEvents().size() - 1, true);
    }

    public void playSchemeAt(int index, boolean value) {
        continuousClick.setLayoutPressed(index, value);
    }

    public void removeClickAt(int index) {
        continuousClick.hideLayout(index);
    }

    public void stopAllRecording() {
        simulateEvent.applyScheme();
        recordReceiver.stopControl();
    }

    public boolean isFromPreview() {
        return this.fromPreview;
    }

    /**
     * Fetched from the provider on every call instead of being cached, so it always reflects the
     * provider's current activity.
     */
    public final Activity getGameActivity() {
        return DLLImplApk.singleton().getProvider().gameActivity();
    }

    public void pauseContinuousClick() {
        continuousClick.hideControl();
    }

    /**
     * Does nothing when no scheme is held. Quitting also clears pendingSave and fromPreview, so
     * the next session starts without preview state.
     */
    public void finishScheme(boolean fromQuit) {
        getGameActivity().runOnUiThread(() -> {
            Scheme scheme = GameTool.getInstance().getClicker().eventProvider.getScheme();
            if (scheme == null) return;
            if (scheme.type == 1) {
                stopClickSession(fromQuit);
            } else {
                stopRecording(fromQuit);
            }
            if (fromQuit) {
                this.pendingSave = false;
                this.fromPreview = false;
            }
        });
    }

    public boolean isPendingSave() {
        return pendingSave;
    }

    /**
     * "update" defaults to true and is passed to SchemeManage.save. Invalid scheme JSON leaves the
     * previous scheme in place, because updateScheme assigns only after parsing.
     */
    public void saveScheme(JSONObject jsonObject, JSONObject resolve, IOperate.Callback callback) {
        if (jsonObject == null) return;
        String schemeJson = jsonObject.optString("scheme");
        boolean save = jsonObject.optBoolean("update", true);
        eventProvider.updateScheme(schemeJson);
        SchemeManage.save(resolve, callback, null, true, save);
    }

    /**
     * Marks every spot locked or unlocked; FloatingControlClick locks them for a loaded scheme until edit mode.
     */
    public void setLocked(boolean locked) {
        // getEvents reads scheme.spots, so this check keeps a cleared scheme from throwing.
        if (eventProvider.getScheme() == null) return;
        for (TouchEvent event : eventProvider.getEvents()) event.isLocked = locked;
    }

    /**
     * A circle is pressed: the selection is cleared, and the release marks the circle's event selected.
     */
    public void onCircleTouchDown() {
        if (eventProvider.getScheme() == null) return;
        for (TouchEvent event : eventProvider.getEvents()) event.isSelected = false;
    }

    public void startRecordingAt(boolean enabled, String ratio, boolean start, int rate, int count) {
        recordReceiver.updateConfig(enabled, ratio, start, rate, count);
    }
}
