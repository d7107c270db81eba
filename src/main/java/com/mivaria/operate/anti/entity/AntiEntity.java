/*
 * Parses the top-level response into a token, polling interval, remaining time, two verification
 * statuses and a set of typed popup entities. parse reads the scalar fields, then walks pop_config
 * and builds one entity per recognised type, then an optional offline dialog, then fills
 * otherPopups from the other_popups object under that object's own keys. Afterwards the Aga, auth,
 * bubble and sync entities taken from pop_config are also put into otherPopups under their own ids
 * when the id is non-empty and not already there, so an entry from other_popups wins on an id
 * clash. Success depends on the HTTP status alone.
 */
package com.mivaria.operate.anti.entity;

import android.text.TextUtils;

import com.mivaria.operate.support.network.ResponseModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AntiEntity implements ResponseModel {

    public String token;
    public int interval;
    public AgaDialogEntity agaDialog;
    public BubbleEntity bubble;

    public AuthDialogEntity authDialog;

    public ManualCheckEntity manualCheck;

    public LoadingEntity loading;

    /**
     * Stays -1 when the response has no idcard_status, which keeps a missing value apart from a
     * real 0; verifyStatus below works the same way.
     */
    public int idcardStatus = -1;

    public int verifyStatus = -1;

    public Map<String, Object> otherPopups;

    public AgaDialogEntity offlineDialog;

    public int timeRemaining;

    public SyncEntity sync;
    //实名制状态
    public boolean realNameVerified;

    public int getIdcardStatus() {
        return idcardStatus;
    }

    public int getVerifyStatus() {
        return verifyStatus;
    }

    public AgaDialogEntity getAgaDialog() {
        return agaDialog;
    }

    public BubbleEntity getBubble() {
        return bubble;
    }

    public AuthDialogEntity getAuthDialog() {
        return authDialog;
    }

    public Map<String, Object> getOtherPopups() {
        return otherPopups;
    }


    public int getInterval() {
        return interval;
    }

    public String getToken() {
        return token;
    }

    public LoadingEntity getLoading() {
        return loading;
    }

    public ManualCheckEntity getManualCheck() {
        return manualCheck;
    }
    public SyncEntity getSync() {
        return sync;
    }

    @Override
    public boolean isSuccess(int status, JSONObject response) {
        return status == 200;
    }

    @Override
    public void parse(JSONObject jsonObject) {
        // A null body leaves every field at its default, and otherPopups in that case stays null.
        if (jsonObject == null) {
            return;
        }
        idcardStatus = jsonObject.optInt("idcard_status", -1);
        verifyStatus = jsonObject.optInt("verify_status", -1);
        token = jsonObject.optString("token");
        interval = jsonObject.optInt("interval");
        timeRemaining = jsonObject.optInt("time_remaining");
        // Both statuses must be exactly 1; the fallback 0 turns a missing key into false, so
        // verify_status 1 with no idcard_status gives false.
        realNameVerified = jsonObject.optInt("verify_status", 0) == 1 && jsonObject.optInt("idcard_status", 0) == 1;

        JSONArray popArray = jsonObject.optJSONArray("pop_config");
        if (popArray != null && popArray.length() > 0) {
            int length = popArray.length();
            // Each entry is dispatched on its type; a later entry with the same type replaces the
            // earlier one, and any type other than 1 to 5 or 7 is skipped.
            for (int i = 0; i < length; i++) {
                JSONObject jsonData = popArray.optJSONObject(i);
                if (jsonData == null) {
                    continue;
                }
                int type = jsonData.optInt("type");
                if (type == 1) {
                    agaDialog = new AgaDialogEntity();
                    agaDialog.parse(jsonData);
                } else if (type == 2) {
                    bubble = new BubbleEntity();
                    bubble.parse(jsonData);
                } else if (type == 3) {
                    authDialog = new AuthDialogEntity();
                    authDialog.parse(jsonData);
                } else if (type == 4) {
                    manualCheck = new ManualCheckEntity();
                    manualCheck.parse(jsonData);
                } else if (type == 5) {
                    loading = new LoadingEntity();
                    loading.parse(jsonData);
                } else if (type == 7) {
                    sync =new SyncEntity();
                    sync.parse(jsonData);
                }
            }
        }

        // Only an offline object of type 1 produces offlineDialog; any other type, or no offline
        // object, leaves it null.
        JSONObject offline = jsonObject.optJSONObject("offline");
        if (offline != null) {
            int type = offline.optInt("type");
            if (type == 1) {
                offlineDialog = new AgaDialogEntity();
                offlineDialog.parse(offline);
            }
        }

        JSONObject otherPopupsJson = jsonObject.optJSONObject("other_popups");
        // The map is created even when other_popups is absent, so once parse gets this far
        // otherPopups is non-null.
        otherPopups = new HashMap<>();
        if (otherPopupsJson != null) {
            for (Iterator<String> it = otherPopupsJson.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject popupJson = otherPopupsJson.optJSONObject(key);
                if (popupJson == null) {
                    return;
                }
                // The numbers here map differently from pop_config: type 1 builds a
                // SupplementaryDialogEntity and type 5 an AgaDialogEntity, where pop_config builds
                // an AgaDialogEntity for 1 and a LoadingEntity for 5.
                int type = popupJson.optInt("type");
                if (type == 1) {
                    SupplementaryDialogEntity supplementaryDialogEntity = new SupplementaryDialogEntity();
                    supplementaryDialogEntity.parse(popupJson);
                    otherPopups.put(key, supplementaryDialogEntity);
                } else if (type == 2) {
                    BubbleEntity entity = new BubbleEntity();
                    entity.parse(popupJson);
                    otherPopups.put(key, entity);
                } else if (type == 3) {
                    AuthDialogEntity entity = new AuthDialogEntity();
                    entity.parse(popupJson);
                    otherPopups.put(key, entity);
                } else if (type == 4) {
                    ManualCheckEntity entity = new ManualCheckEntity();
                    entity.parse(popupJson);
                    otherPopups.put(key, entity);
                } else if (type == 5) {
                    AgaDialogEntity entity = new AgaDialogEntity();
                    entity.parse(popupJson);
                    otherPopups.put(key, entity);
                } else if (type == 7) {
                    SyncEntity entity = new SyncEntity();
                    entity.parse(popupJson);
                    otherPopups.put(key, entity);
                }
            }
        }
        // Makes the pop_config dialogs reachable by id as well; containsKey keeps an entry that
        // other_popups already stored under the same id. manualCheck and loading are not added
        // here.
        if (agaDialog != null && !TextUtils.isEmpty(agaDialog.getDialogId()) && !otherPopups.containsKey(agaDialog.getDialogId())) {
            otherPopups.put(agaDialog.getDialogId(), agaDialog);
        }
        if (authDialog != null && !TextUtils.isEmpty(authDialog.getId()) && !otherPopups.containsKey(authDialog.getId())) {
            otherPopups.put(authDialog.getId(), authDialog);
        }
        if (bubble != null && !TextUtils.isEmpty(bubble.getId()) && !otherPopups.containsKey(bubble.getId())) {
            otherPopups.put(bubble.getId(), bubble);
        }
        if (sync != null && !TextUtils.isEmpty(sync.getId()) && !otherPopups.containsKey(sync.getId())) {
            otherPopups.put(sync.getId(), sync);
        }
    }

}
