/*
 * Display callbacks implemented by AntiPresenter to put popups, bubbles, loading and error screens
 * on screen. Each map argument carries the other popups keyed by id, so a button in one popup can
 * open the next.
 */
package com.mivaria.operate.anti;

import android.app.Dialog;

import com.mivaria.operate.anti.entity.AgaDialogEntity;
import com.mivaria.operate.anti.entity.AuthDialogEntity;
import com.mivaria.operate.anti.entity.BubbleEntity;
import com.mivaria.operate.anti.entity.LoadingEntity;
import com.mivaria.operate.anti.entity.ManualCheckEntity;
import com.mivaria.operate.anti.entity.SupplementaryDialogEntity;
import com.mivaria.operate.anti.entity.SyncEntity;

import java.util.Map;

interface AntiView {

    void showAgaDialog(AgaDialogEntity entity, Map<String, Object> map);

    /**
     * previous is the dialog this one was opened from, or null; pop_back returns to it.
     */
    void showAuthDialog(Dialog previous, AuthDialogEntity entity, Map<String, Object> map);

    void showSupplementaryDialog(Dialog previous, SupplementaryDialogEntity entity,
                                 Map<String, Object> map);

    void showManualCheck(ManualCheckEntity entity, Map<String, Object> map);

    void showSync(SyncEntity entity, Map<String, Object> map);

    void showLoading(LoadingEntity entity, Map<String, Object> map);

    void showBubble(BubbleEntity entity, Map<String, Object> map);

    void showPendingBubble(Map<String, Object> map);

    void showParamsError();

    void showRetryDialog(boolean isSmsType, long parentBtnId);

    void dismissAll();

    void dismissLoading();
}
